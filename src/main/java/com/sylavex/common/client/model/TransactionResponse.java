/*
 * Carries the outcome of one payment transaction. The status and extended result codes go to
 * SylavexResponse, and the constructor stores authorization data, ticket texts, card details and
 * identifiers. It derives trsRecorded once, at construction, from the customer ticket and the
 * extended result list. A few fields (the customer and handwritten tickets, amount, currency, tips
 * and entry mode) remain settable afterwards. toString appends the parent's dump, then one
 * "name:value" line per field, skipping nulls, masking the merchant ticket and applying numeric
 * thresholds to primitive fields.
 */
package com.sylavex.common.client.model;

import java.util.List;

public class TransactionResponse extends SylavexResponse {

	private static String successMessage = "Success";

	private String authorizationCode;
	private String authorizationNumber;
	private String customerTicket;
	private String handWrittenTicket;
	private String smsTicket;

	private String cardToken;
	private String mopId;
	private String maskedPan;
	private String cardEndOfValidity;
	private String privateData;
	private String merchantLabel;

	private boolean localMode;

	private int localTransactionsCount;

	private String initialDebitTransactionId;

	private String dateTime;
	private String merchantTransactionId;
	/**
	 * Final fields are fixed by the constructor and have no setters.
	 */
	private final String reservationId;
	private final String adviceId;
	private String merchantTicket;

	/**
	 * amount, currency, tipsAmount and entryMode are not constructor parameters: they stay at 0 or
	 * null until their setters are called.
	 */
	private long amount;
	private Currency currency;
	private long tipsAmount;

	private final String scheme;
	private final String aid;

	/**
	 * Boxed Booleans, so null can mean the value was not reported; toString skips them in that
	 * case.
	 */
	private final Boolean testCard;
	private final Boolean signatureRequired;

	private int entryMode;
    private final String applicationName;
    private final Boolean trsRecorded;



	/**
	 * Positional constructor with 26 parameters. Most are Strings, so two swapped arguments still
	 * compile, and callers must keep this exact order.
	 */
	public TransactionResponse(
			String globalStatus,
			List<Integer> extendedResultList,
			String authorizationCode,
			String authorizationNumber,
			String customerTicket,
			String handWrittenTicket,
			String smsTicket,
			String cardToken,
			String mopId,
			String maskedPan,
			String cardEndOfValidity,
			String privateData,
			String merchantLabel,
			boolean localMode,
			int localTransactionsCount,
			String initialDebitTransactionId,
			String dateTime,
			String merchantTransactionId,
			String merchantTicket,
			String scheme,
			String aid,
			Boolean testCard,
			Boolean signatureRequired,
                String applicationName,
			String reservationId,
			String adviceId){

		super(globalStatus, extendedResultList);

		this.authorizationCode = authorizationCode;
		this.authorizationNumber = authorizationNumber;
		this.customerTicket = customerTicket;
		this.handWrittenTicket = handWrittenTicket;
		this.smsTicket = smsTicket;
		this.cardToken = cardToken;
		this.mopId = mopId;
		this.maskedPan = maskedPan;
		this.cardEndOfValidity = cardEndOfValidity;
		this.privateData = privateData;
		this.merchantLabel = merchantLabel;
		this.localMode = localMode;
		this.localTransactionsCount = localTransactionsCount;
		this.initialDebitTransactionId = initialDebitTransactionId;
		this.dateTime = dateTime;
		this.merchantTransactionId = merchantTransactionId;
		this.merchantTicket = merchantTicket;

		this.scheme = scheme;
		this.aid = aid;

		this.testCard = testCard;
		this.signatureRequired = signatureRequired;
        this.applicationName = applicationName;
		this.reservationId = reservationId;
		this.adviceId = adviceId;

		// trsRecorded is true when a non-empty customer ticket came back, or when the extended
		// results contain the Sys_NepsaTimeoutCompletion code. Example: customerTicket "" with
		// extendedResultList null gives false; customerTicket null with a list holding that code
		// gives true. It is computed only here, so a later setCustomerTicket does not change it.
		this.trsRecorded = ((customerTicket != null && !customerTicket.isEmpty()) ||
				(extendedResultList != null && extendedResultList.contains(ExtendedResult.Sys_NepsaTimeoutCompletion.getCode())));
	}



	public String getCustomerTicket() {
		return customerTicket;
	}



	public String getHandWrittenTicket() {
		return handWrittenTicket;
	}



	public String getAuthorizationCode() {
		return authorizationCode;
	}



	public String getAuthorizationNumber() {
		return authorizationNumber;
	}



	public String getSmsTicket() {
		return smsTicket;
	}



	public String getCardToken() {
		return cardToken;
	}



	public String getMopId() {
		return mopId;
	}



	public String getMaskedPan() {
		return maskedPan;
	}



	public String getCardEndOfValidity() {
		return cardEndOfValidity;
	}



	public String getPrivateData() {
		return privateData;
	}



	public String getMerchantLabel() {
		return merchantLabel;
	}



	public String getInitialDebitTransactionId() {
		return initialDebitTransactionId;
	}



	public boolean isLocalMode() {
		return localMode;
	}



	public int getLocalTransactionsCount() {
		return localTransactionsCount;
	}



	public String getDateTime() {
		return dateTime;
	}



	public String getMerchantTransactionId() {
		return merchantTransactionId;
	}

	public String getReservationId() { return reservationId; }

	public String getAdviceId() { return adviceId; }



	public String getMerchantTicket() {
		return merchantTicket;
	}

	public void setCustomerTicket(String ticket) {this.customerTicket = ticket;}

	public void setHandWrittenTicket(String ticket) {this.handWrittenTicket = ticket;}

	public Boolean isTestCard() { return testCard; }

	public Boolean isSignatureRequired() { return signatureRequired; }

    public String getScheme() {
        return scheme;
    }

    public String getAid() {
        return aid;
    }

	public void setEntryMode(int entryMode) {
		this.entryMode = entryMode;
	}

	/**
	 * Returns 0 until setEntryMode is called; no range is enforced on the stored value.
	 */
	public int getEntryMode() {
		return entryMode;
	}


	public String getApplicationName() {
		return applicationName;
	}

	public long getAmount() {
		return amount;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	/**
	 * Never null, because it is boxed from a boolean expression in the constructor.
	 */
	public  Boolean isTrsRecorded() {
		return trsRecorded;
	}

    public long getTipsAmount() {
        return tipsAmount;
    }

    public void setTipsAmount(long tipsAmount) {
        this.tipsAmount = tipsAmount;
    }

	/**
	 * Starts with a header and super.toString(), so the parent's fields come first. String fields
	 * are written only when non-null, and scheme, aid and merchantTicket only when they are also
	 * non-empty.
	 */
	@Override
	public String toString() {

		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("TransactionResponse:");
		strBuilder.append('\n');
		strBuilder.append(super.toString());

		if (authorizationCode != null) {

			strBuilder.append("authorizationCode:");
			strBuilder.append(authorizationCode);
			strBuilder.append('\n');
		}

		if (authorizationNumber != null) {

			strBuilder.append("authorizationNumber:");
			strBuilder.append(authorizationNumber);
			strBuilder.append('\n');
		}

		if (customerTicket != null) {

			strBuilder.append("customerTicket:");
			strBuilder.append(customerTicket);
			strBuilder.append('\n');
		}

		if (handWrittenTicket != null) {

			strBuilder.append("handWrittenTicket:");
			strBuilder.append(handWrittenTicket);
			strBuilder.append('\n');
		}

		if (smsTicket != null) {

			strBuilder.append("smsTicket:");
			strBuilder.append(smsTicket);
			strBuilder.append('\n');
		}

		if (cardToken != null) {

			strBuilder.append("cardToken:");
			strBuilder.append(cardToken);
			strBuilder.append('\n');
		}

		if (mopId != null) {

			strBuilder.append("mopId:");
			strBuilder.append(mopId);
			strBuilder.append('\n');
		}

		if (maskedPan != null) {

			strBuilder.append("maskedPan:");
			strBuilder.append(maskedPan);
			strBuilder.append('\n');
		}

		if (cardEndOfValidity != null) {

			strBuilder.append("cardEndOfValidity:");
			strBuilder.append(cardEndOfValidity);
			strBuilder.append('\n');
		}

		if (privateData != null) {

			strBuilder.append("privateData:");
			strBuilder.append(privateData);
			strBuilder.append('\n');
		}

		if (merchantLabel != null) {

			strBuilder.append("merchantLabel:");
			strBuilder.append(merchantLabel);
			strBuilder.append('\n');
		}

		// localTransactionsCount, amount and entryMode are printed when zero or more, so their
		// default 0 still shows; only a negative value hides them.
		if (localTransactionsCount >= 0) {

			strBuilder.append("localTransactionsCount:");
			strBuilder.append(localTransactionsCount);
			strBuilder.append('\n');
		}

		strBuilder.append("localMode:");
		strBuilder.append(localMode);
		strBuilder.append('\n');

		if (initialDebitTransactionId != null) {

			strBuilder.append("initialDebitTransactionId:");
			strBuilder.append(initialDebitTransactionId);
			strBuilder.append('\n');
		}

		if (dateTime != null) {

			strBuilder.append("dateTime:");
			strBuilder.append(dateTime);
			strBuilder.append('\n');
		}

		if (merchantTransactionId != null) {

			strBuilder.append("merchantTransactionId:");
			strBuilder.append(merchantTransactionId);
			strBuilder.append('\n');
		}

		// The merchant ticket text is replaced by a fixed mask, so the output shows only that a
		// ticket exists; an empty ticket prints nothing.
		if ((merchantTicket != null) && (!merchantTicket.isEmpty())) {

			strBuilder.append("merchantTicket:");
			strBuilder.append("XXXXXXX");
			strBuilder.append('\n');
		}

		if (amount >= 0) {

			strBuilder.append("amount:");
			strBuilder.append(amount);
			strBuilder.append('\n');
		}

		if (currency != null) {

			strBuilder.append("currency:");
			strBuilder.append(currency.toString());
			strBuilder.append('\n');
		}

		if ((scheme != null) && (!scheme.isEmpty())) {

			strBuilder.append("scheme:");
			strBuilder.append(scheme);
			strBuilder.append('\n');
		}

		if ((aid != null) && (!aid.isEmpty())) {

			strBuilder.append("aid:");
			strBuilder.append(aid);
			strBuilder.append('\n');
		}

		if (testCard != null) {

			strBuilder.append("testCard:");
			strBuilder.append(testCard);
			strBuilder.append('\n');
		}

		if (signatureRequired != null) {

			strBuilder.append("signatureRequired:");
			strBuilder.append(signatureRequired);
			strBuilder.append('\n');
		}

		if (entryMode >= 0) {

			strBuilder.append("entryMode:");
			strBuilder.append(entryMode);
			strBuilder.append('\n');
		}

        if (applicationName != null) {

            strBuilder.append("applicationName:");
            strBuilder.append(applicationName);
            strBuilder.append('\n');
        }

		if (reservationId != null) {
			strBuilder.append("reservationId:");
			strBuilder.append(reservationId);
			strBuilder.append('\n');
		}

		if (adviceId != null) {
			strBuilder.append("adviceId:");
			strBuilder.append(adviceId);
			strBuilder.append('\n');
		}

		// This check always passes because trsRecorded is never null, so the line is always
		// written.
		if (trsRecorded != null) {
			strBuilder.append("trsRecorded:");
			strBuilder.append(trsRecorded);
			strBuilder.append('\n');
		}

        // tipsAmount uses a strict test: a value of 0 is omitted, unlike amount, which is printed
        // at 0.
        if (tipsAmount > 0) {
            strBuilder.append("tipsAmount:");
            strBuilder.append(tipsAmount);
            strBuilder.append('\n');
        }

		return strBuilder.toString();
	}

}
