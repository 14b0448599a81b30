/*
 * Holds the parameters of one payment transaction request as a mutable object. Three constructors
 * set the type, amount, currency, forceCall flag and merchant transaction id; the longer ones also
 * set card enrolment, private data and last due date. Every other option is applied afterwards
 * through setters or the public ticket fields. Nothing is validated beyond the currency fallback.
 * toString turns the current state into a multi-line "name:value" dump: reference fields left null
 * are skipped, while primitive fields are always written.
 */
package com.sylavex.common.client.model;

public class TransactionRequest implements SylavexRequest {

	private TransactionType type;
	private long amount;
	private Currency currency;
	/**
	 * Primitive flags and counters start at false or 0, so toString prints them even when the
	 * caller never set them.
	 */
	private boolean forceCall = false;
	private String merchantTransactionId;
	private String refMerchantTransactionId;
	private String reservationId;
	private String adviceId;
	private String subMessageType;
	private String privateData;
	private String lastDueDate;
	private boolean enrolCard = false;
	/**
	 * These can only be written together, through setNfcLedsCoordinates, and have no getters, so
	 * they surface only in toString.
	 */
	private int nfcLedsCoordinateX = 0;
	private int nfcLedsCoordinateY = 0;
	/**
	 * The ticket flags are tri-state: null means the request says nothing about that ticket, and
	 * toString omits it, while true or false is an explicit choice. They are public, so callers
	 * may also assign them directly instead of using setPrintingProperties.
	 */
	public Boolean printAcceptedCustomerTicket = null;
	public Boolean printRefusedCustomerTicket = null;
	public Boolean printAcceptedMerchantTicket = null;
	public Boolean printRefusedMerchantTicket = null;
	public Boolean printAcceptedMerchantTicketFirst = null;
	public Boolean printRefusedMerchantTicketFirst = null;
	public Boolean htmlTicket = null;
	/**
	 * walletData and meanOfPayment appear in toString when non-null; serviceLabel never appears
	 * there.
	 */
	private String walletData = null;
	private String meanOfPayment = null;
	private String serviceLabel = null;
	/**
	 * Neither cardRemovalBeforeResponse nor auxiliaryText is written by toString.
	 */
	private boolean cardRemovalBeforeResponse = false;
	private int posNumber = 0;
	private boolean posPartialAuthSupported = false;
	public String auxiliaryText = null;
	private String cashierID;
	/**
	 * Boxed so that null can mean "not provided"; toString writes tipsAmount and
	 * lunchVoucherEligibleAmount only when non-null, whereas the primitive amount always appears.
	 */
	private Long tipsAmount;
	private Long lunchVoucherEligibleAmount;
	private String appTheme;


	/**
	 * Shortest constructor: enrolCard is false and privateData and lastDueDate are null. A null
	 * currency is replaced by a default Currency built with the code "EUR", so after any
	 * constructor the currency is never null.
	 */
	public TransactionRequest(TransactionType type, long amount, Currency currency, boolean forceCall,
							  String merchantTransactionId) {

		super();

		this.type = type;
		this.amount = amount;
		// The fallback is a new instance for each request, so two requests built with a null
		// currency don't share one Currency object.
		if (currency != null) {
			this.currency = currency;
		} else {
			this.currency = new Currency("EUR", 2, 978);
		}
		this.forceCall = forceCall;
		this.merchantTransactionId = merchantTransactionId;
		this.enrolCard = false;
		this.privateData = null;
		this.lastDueDate = null;
	}

	/**
	 * Same as the five-argument constructor but with an explicit enrolCard value; privateData and
	 * lastDueDate still start null.
	 */
	public TransactionRequest(TransactionType type, long amount, Currency currency, boolean forceCall,
							  String merchantTransactionId, boolean enrolCard) {

		super();

		this.type = type;
		this.amount = amount;
		if (currency != null) {
			this.currency = currency;
		} else {
			this.currency = new Currency("EUR", 2, 978);
		}
		this.forceCall = forceCall;
		this.merchantTransactionId = merchantTransactionId;
		this.enrolCard = enrolCard;
		this.privateData = null;
		this.lastDueDate = null;
	}

	/**
	 * Full constructor. All three constructors repeat the same assignments, so a change to the
	 * currency fallback has to be made in each of them.
	 */
	public TransactionRequest(TransactionType type, long amount, Currency currency, boolean forceCall,
							  String merchantTransactionId, boolean enrolCard, String privateData, String lastDueDate) {

		super();

		this.type = type;
		this.amount = amount;
		if (currency != null) {
			this.currency = currency;
		} else {
			this.currency = new Currency("EUR", 2, 978);
		}
		this.forceCall = forceCall;
		this.merchantTransactionId = merchantTransactionId;
		this.enrolCard = enrolCard;
		this.privateData = privateData;
		this.lastDueDate = lastDueDate;
	}

	public TransactionType getType() {
		return type;
	}

	public void setType(TransactionType type) {
		this.type = type;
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

	/**
	 * Unlike the constructors, this stores null as given, without the fallback; toString then
	 * leaves out the currency line.
	 */
	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public boolean isForceCall() {
		return forceCall;
	}

	public void setForceCall(boolean forceCall) {
		this.forceCall = forceCall;
	}

	public String getMerchantTransactionId() {
		return merchantTransactionId;
	}

	public void setMerchantTransactionId(String merchantTransactionId) {
		this.merchantTransactionId = merchantTransactionId;
	}

	public String getServiceLabel() {
		return serviceLabel;
	}

	public void setServiceLabel(String serviceLabel) {
		this.serviceLabel = serviceLabel;
	}

	public String getRefMerchantTransactionId() {
		return refMerchantTransactionId;
	}

	public void setRefMerchantTransactionId(String refMerchantTransactionId) {
		this.refMerchantTransactionId = refMerchantTransactionId;
	}

	public String getReservationId() { return reservationId; }

	public void setReservationId(String reservationId) { this.reservationId = reservationId; }

	public boolean isEnrolCard() {
		return enrolCard;
	}

	public void setEnrolCard(boolean enrolCard) {
		this.enrolCard = enrolCard;
	}

	public String getPrivateData() {
		return privateData;
	}

	public void setPrivateData(String privateData) {
		this.privateData = privateData;
	}

	public String getLastDueDate() {
		return lastDueDate;
	}

	public void setLastDueDate(String lastDueDate) {
		this.lastDueDate = lastDueDate;
	}

	public String getSubMessageType() {
		return subMessageType;
	}

	public void setSubMessageType(String subMessageType) {
		this.subMessageType = subMessageType;
	}

	public String getAdviceId() {
		return adviceId;
	}

	public void setAdviceId(String adviceId) {
		this.adviceId = adviceId;
	}

	/**
	 * Both coordinates are replaced together; there is no setter that changes one alone.
	 */
	public void setNfcLedsCoordinates (int nfcLedsCoordinateX, int nfcLedsCoordinateY) {

		this.nfcLedsCoordinateX = nfcLedsCoordinateX;
		this.nfcLedsCoordinateY = nfcLedsCoordinateY;
	}

	/**
	 * The three extra flags are passed as false, so they become explicit Boolean.FALSE values
	 * rather than staying null, and toString will print them.
	 */
	@Deprecated
	public void setPrintingProperties(boolean printAcceptedCustomerTicket, boolean printRefusedCustomerTicket, boolean printAcceptedMerchantTicket, boolean printRefusedMerchantTicket) {
		this.setPrintingProperties (printAcceptedCustomerTicket, printRefusedCustomerTicket, printAcceptedMerchantTicket, printRefusedMerchantTicket,
				false, false, false);
	}

	/**
	 * Overwrites all seven ticket fields at once with boxed values. After this call none of them
	 * is null, including any a caller had assigned individually before.
	 */
	public void setPrintingProperties(boolean printAcceptedCustomerTicket, boolean printRefusedCustomerTicket,
			boolean printAcceptedMerchantTicket, boolean printRefusedMerchantTicket,
									  boolean printAcceptedMerchantTicketFirst, boolean printRefusedMerchantTicketFirst, boolean htmlTicket) {
		this.printAcceptedCustomerTicket = printAcceptedCustomerTicket;
		this.printRefusedCustomerTicket = printRefusedCustomerTicket;
		this.printAcceptedMerchantTicket = printAcceptedMerchantTicket;
		this.printRefusedMerchantTicket = printRefusedMerchantTicket;
		this.printAcceptedMerchantTicketFirst = printAcceptedMerchantTicketFirst;
		this.printRefusedMerchantTicketFirst = printRefusedMerchantTicketFirst;
		this.htmlTicket = htmlTicket;
	}

	public void setPosPartialAuthSupported(boolean posPartialAuthSupported) {
		this.posPartialAuthSupported = posPartialAuthSupported;
	}

	public boolean isPosPartialAuthSupported() {
		return posPartialAuthSupported;
	}

	/**
	 * Builds one "name:value" line per field, each ending in a newline, after a
	 * "TransactionRequest:" header. Example: type null, amount 1500, the default currency and
	 * nothing else set gives the header, then amount:1500, the currency line, forceCall:false,
	 * enrolCard:false, nfcLedsCoordinateX:0, nfcLedsCoordinateY:0, posNumber:0 and
	 * posPartialAuthSupported:false, because only reference fields are null-checked.
	 */
	@Override
	public String toString() {

		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("TransactionRequest:");
		strBuilder.append('\n');

		if (type != null) {

			strBuilder.append("type:");
			strBuilder.append(type);
			strBuilder.append('\n');
		}

		strBuilder.append("amount:");
		strBuilder.append(amount);
		strBuilder.append('\n');

		if (currency != null) {

			strBuilder.append("currency:");
			strBuilder.append(currency.toString());
			strBuilder.append('\n');
		}

		strBuilder.append("forceCall:");
		strBuilder.append(forceCall);
		strBuilder.append('\n');

		if (merchantTransactionId != null) {

			strBuilder.append("merchantTransactionId:");
			strBuilder.append(merchantTransactionId);
			strBuilder.append('\n');
		}

		if (subMessageType != null) {

			strBuilder.append("subMessageType:");
			strBuilder.append(subMessageType);
			strBuilder.append('\n');
		}

		if (privateData != null) {

			strBuilder.append("privateData:");
			strBuilder.append(privateData);
			strBuilder.append('\n');
		}

		if (lastDueDate != null) {

			strBuilder.append("lastDueDate:");
			strBuilder.append(lastDueDate);
			strBuilder.append('\n');
		}

		strBuilder.append("enrolCard:");
		strBuilder.append(enrolCard);
		strBuilder.append('\n');

		strBuilder.append("nfcLedsCoordinateX:");
		strBuilder.append(nfcLedsCoordinateX);
		strBuilder.append('\n');

		strBuilder.append("nfcLedsCoordinateY:");
		strBuilder.append(nfcLedsCoordinateY);
		strBuilder.append('\n');

		if (printAcceptedCustomerTicket != null) {

			strBuilder.append("printAcceptedCustomerTicket:");
			strBuilder.append(printAcceptedCustomerTicket);
			strBuilder.append('\n');
		}

		if (printRefusedCustomerTicket != null) {

			strBuilder.append("printRefusedCustomerTicket:");
			strBuilder.append(printRefusedCustomerTicket);
			strBuilder.append('\n');
		}

		if (printAcceptedMerchantTicket != null) {

			strBuilder.append("printAcceptedMerchantTicket:");
			strBuilder.append(printAcceptedMerchantTicket);
			strBuilder.append('\n');
		}

		if (printRefusedMerchantTicket != null) {

			strBuilder.append("printRefusedMerchantTicket:");
			strBuilder.append(printRefusedMerchantTicket);
			strBuilder.append('\n');
		}

		if (printAcceptedMerchantTicketFirst != null) {

			strBuilder.append("printAcceptedMerchantTicketFirst:");
			strBuilder.append(printAcceptedMerchantTicketFirst);
			strBuilder.append('\n');
		}

		if (printRefusedMerchantTicketFirst != null) {

			strBuilder.append("printRefusedMerchantTicketFirst:");
			strBuilder.append(printRefusedMerchantTicketFirst);
			strBuilder.append('\n');
		}

		if (htmlTicket != null) {

			strBuilder.append("htmlTicket:");
			strBuilder.append(htmlTicket);
			strBuilder.append('\n');
		}

		if (walletData != null) {

			strBuilder.append("walletData:");
			strBuilder.append(walletData);
			strBuilder.append('\n');
		}

		if (meanOfPayment != null) {

			strBuilder.append("meanOfPayment:");
			strBuilder.append(meanOfPayment);
			strBuilder.append('\n');
		}

	 	if (refMerchantTransactionId != null) {
			strBuilder.append("refMerchantTransactionId:");
			strBuilder.append(refMerchantTransactionId);
			strBuilder.append('\n');
		}

		strBuilder.append("posNumber:");
		strBuilder.append(posNumber);
		strBuilder.append('\n');

		if (cashierID != null) {
			strBuilder.append("cashierID:");
			strBuilder.append(cashierID);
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

		if (tipsAmount != null) {
			strBuilder.append("tipsAmount:");
			strBuilder.append(tipsAmount);
			strBuilder.append('\n');
		}

		strBuilder.append("posPartialAuthSupported:");
		strBuilder.append(posPartialAuthSupported);
		strBuilder.append('\n');

		// Written through longValue(), which prints the same digits as appending the Long itself.
		if (lunchVoucherEligibleAmount != null) {
			strBuilder.append("lunchVoucherEligibleAmount:");
			strBuilder.append(lunchVoucherEligibleAmount.longValue());
			strBuilder.append('\n');
		}

		if (appTheme != null) {
			strBuilder.append("appTheme:");
			strBuilder.append(appTheme);
			strBuilder.append('\n');
		}

		return strBuilder.toString();
	}

	public String getWalletData() {
		return walletData;
	}

	public void setWalletData(String walletData) {
		this.walletData = walletData;
	}

	public int getPosNumber() {
		return posNumber;
	}

	public void setPosNumber(int posNumber) {
		this.posNumber = posNumber;
	}

	/**
	 * These two setters accept null, which resets the flag to "unspecified"; the other ticket
	 * flags can only be changed through setPrintingProperties or direct field access.
	 */
	public void setPrintAcceptedMerchantTicket(Boolean printAcceptedMerchantTicket) {
		this.printAcceptedMerchantTicket = printAcceptedMerchantTicket;
	}

	public void setPrintRefusedMerchantTicket(Boolean printRefusedMerchantTicket) {
		this.printRefusedMerchantTicket = printRefusedMerchantTicket;
	}

	public String getMeanOfPayment() {
		return meanOfPayment;
	}

	public void setMeanOfPayment(String meanOfPayment) {
		this.meanOfPayment = meanOfPayment;
	}

	public boolean isCardRemovalBeforeResponse() { return cardRemovalBeforeResponse; }

	public void setCardRemovalBeforeResponse(boolean cardRemovalBeforeResponse) {
		this.cardRemovalBeforeResponse = cardRemovalBeforeResponse;
	}

    public void setCashierID(String cashierID) { this.cashierID = cashierID; }

	public String getCashierID() { return cashierID; }

	public Long getTipsAmount() { return tipsAmount; }

	public void setTipsAmount(Long tipsAmount) { this.tipsAmount = tipsAmount; }

	public Long getLunchVoucherEligibleAmount() { return lunchVoucherEligibleAmount; }

	public void setLunchVoucherEligibleAmount(Long lunchVoucherEligibleAmount) { this.lunchVoucherEligibleAmount = lunchVoucherEligibleAmount; }

	public String getAppTheme() { return appTheme; }

	public void setAppTheme(String appTheme) { this.appTheme = appTheme; }

}
