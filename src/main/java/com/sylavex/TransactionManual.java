/*
 * Runs a card payment whose card data are typed in through the UI callback instead of being read
 * from a card. startFlow calls the steps in a fixed order. initTransaction collects a PAN and
 * expiry date, or a reservation reference for a later follow-up. openTransaction sends the opening
 * request and checks the risk flags it returns. authorize contacts the server only when online PIN
 * is required. complete sends the completion request even after a refusal. The steps share their
 * state through the PaymentTransaction in transaction: resultHolder, resultCode, globalStatus and
 * the risk flags written by one step are read by the next.
 */
package com.sylavex;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.nepsa.xml.simplexml.xpde.EntryModeEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import java.util.Iterator;
import java.util.logging.Level;

/**
 * Keyed-entry transaction built on AbstractTransaction. UI replies are read as a button label,
 * optionally followed by ';' and the typed value, and ANNULER or VALIDER is matched on the label
 * part.
 */
public final class TransactionManual extends
		com.sylavex.AbstractTransaction {

	/**
	 * Returns 1 once card data or a reservation reference are stored in resultHolder. Returns -1
	 * on a null reply, a cancel, three rejected entries or missing data. startFlow stops the whole
	 * flow on -1.
	 */
	@Override
	public final int initTransaction() {
		if (BufferingLogger.instance.isLoggable(Level.INFO))
			BufferingLogger.instance.info("TransactionMANUAL initTransaction()");
		String pan = null;
		String expiryDate = null;
		String reservationReference = null;
		// i counts the attempts left and is shared by the reservation-reference loop and the PAN
		// loop. The expiry loop keeps its own counter j, so the PAN and the date each get three
		// tries.
		int i = 3;
		String input;
		// Only a reservation follow-up whose sequenceNumber is not 1 asks for the reservation
		// reference alone, leaving pan and expiryDate null. Every other payment asks for PAN and
		// expiry and leaves reservationReference null.
		if ((((PaymentTransaction) this.transaction).paymentType == PaymentTypes.RESERVATION_FOLLOW_UP)
				&& (((PaymentTransaction) this.transaction).sequenceNumber != 1)) {
			for (; i > 0; i--) {
				// The numbers 5 and 32 take the same constructor slots that askCVVIfNeeded fills
				// with the minimum and maximum CVV length.
				UIRequest request = new UIRequest(
						ActionType.KEYS_ENTRY, "ENTRER NUMERO DE DOSSIER / RRN",
						600000L, false, UiHelper.validCancelButtons,
						5, 32, MessageCode.RESERVATION_REFERENCE);
				input = this.callback.postUIRequest(request);
				// A null reply or the ANNULER button ends the whole step with -1 at once, whatever
				// tries are left.
				if ((input == null)
						|| (input.split(";")[0].equals("ANNULER"))) {
					return -1;
				}
				if (input.split(";").length > 1) {
					reservationReference = input.split(";")[1];
					// Setting i to 0 ends the loop after its decrement; this is the only way out
					// with a value.
					i = 0;
				} else {
					request = new UIRequest(
							ActionType.QUESTION,
							"invalid RRN", 600000L, false, UiHelper.validButtons,
							MessageCode.UNKNOWN);
					this.callback.postUIRequest(request);
					// On the third failed attempt i is 1, so the error message is followed by -1
					// instead of a fourth prompt.
					if (i <= 1)
						return -1;
				}
			}

		} else {
			for (; i > 0; i--) {
				UIRequest request = new UIRequest(
						ActionType.KEYS_ENTRY, "Numero de carte",
						600000L, false, UiHelper.validCancelButtons,
						MessageCode.UNKNOWN);
				input = this.callback.postUIRequest(request);
				if ((input == null)
						|| (input.split(";")[0].equals("ANNULER"))) {
					return -1;
				}
				// The reply needs a value part that also passes the Luhn check. A bare button
				// label falls through to the PAN INVALIDE message.
				if ((input.split(";").length > 1)
						&& isLuhnValid(input.split(";")[1])) {
					pan = input.split(";")[1];
					i = 0;
					// Skips the error message; i is 0, so the loop ends here.
					continue;
				}
				request = new UIRequest(
						ActionType.QUESTION,
						"PAN INVALIDE", 600000L, false, UiHelper.validButtons,
						MessageCode.UNKNOWN);
				this.callback.postUIRequest(request);
				if (i <= 1)
					return -1;
			}

			for (int j = 3; j > 0; j--) {
				UIRequest request = new UIRequest(
						ActionType.KEYS_ENTRY,
						"Date de fin de validite (MMAA)", 600000L, false, UiHelper.validCancelButtons,
						MessageCode.UNKNOWN);
				input = this.callback.postUIRequest(request);
				if ((input == null)
						|| (input.split(";")[0].equals("ANNULER"))) {
					return -1;
				}
				// A reply without a value keeps the date stored by an earlier attempt, which was
				// already rejected, so the check below fails again.
				if (input.split(";").length > 1) {
					expiryDate = input.split(";")[1];
				}
				// The date is read as MMAA digits. 1227 gives 1227 and is accepted, while 0025
				// gives 25 and 1301 gives 1301, both rejected. Any four digits with a month from
				// 01 to 12 pass, except 0100.
				if ((expiryDate != null)
						&& (expiryDate.length() == 4)
						&& (Integer.parseInt(expiryDate) >= 101)
						&& (Integer.parseInt(expiryDate) <= 1299))
					j = 0;
				else {
					request = new UIRequest(
							ActionType.QUESTION, "DATE INVALIDE",
							600000L, false, UiHelper.validButtons,
							MessageCode.UNKNOWN);
					this.callback.postUIRequest(request);
					if (j <= 1)
						return -1;
				}
			}
		}
		// PrefStore receives pan, null, expiryDate and reservationReference in that order.
		// getCardLine1 and getCardLine2 read its name and value fields.
		this.transaction.resultHolder = new PrefStore(pan, null,
				expiryDate, reservationReference);
		// Returns -1 only when name or value is null and extra is null as well; a non-null extra
		// alone is enough to go on.
		if (((((PaymentTransaction) this.transaction).resultHolder.name == null) ||
				(((PaymentTransaction) this.transaction).resultHolder.value == null)) &&
				(((PaymentTransaction) this.transaction).resultHolder.extra == null))
			return -1;
		// PAN and expiry date joined by the 'D' separator
		if ((getCardLine1() != null) && (getCardLine2() != null))
			((PaymentTransaction) this.transaction).cardHolderVerification = getCardLine1()
					+ 'D' + getCardLine2();
		return 1;
	}

	/**
	 * Luhn checksum of a digit string. For 79927398713 the doubled digits 9, 2, 3, 8 and 1
	 * contribute 9+4+6+7+2 = 28 and the others contribute 42, so the total of 70 is a multiple of
	 * 10 and the PAN is accepted.
	 */
	private static boolean isLuhnValid(String pan) {
		int i = 0;

		int j = pan.length();
		// k is the parity of the length. Digits whose index has that parity are doubled, which is
		// every second digit counting left from the one before the last. For a 16-digit PAN,
		// indices 14, 12 and so on down to 0 are doubled.
		int k = j & 0x1;
		for (int l = j - 1; l >= 0; l--) {
			// Expects ASCII digits; each character becomes its digit value by subtracting '0'.
			int digit = pan.charAt(l) - '0';
			if ((l & 0x1) == k)
				digit <<= 1;
			// Taking 9 off a doubled digit above 9 equals adding its two decimal digits: 8 doubles
			// to 16, which counts as 7.
			if (digit > 9)
				digit -= 9;
			i += digit;
		}
		return i % 10 == 0;
	}

	/**
	 * Sends the opening request and returns 1 to go on to authorization, 0 for a refusal and -1
	 * for an error. startFlow skips authorization on 0 but still completes.
	 */
	private int openTransaction() {
		try {
			// The same response feeds both the open-transaction and the terminal-risk-management
			// setters, so analyseTrmResponse reads flags and status derived from this one reply.
			XPDEResponse response = this.callWebMethod(XpdeRequestBuilder
					.createTransactionRequest(this.webClient.listener,
							(PaymentTransaction) this.transaction));
			((PaymentTransaction) this.transaction).setOpenTransactionResponse(response);
			((PaymentTransaction) this.transaction)
					.setTerminalRiskManagementResponse(response);
			if (BufferingLogger.instance.isLoggable(Level.INFO))
				BufferingLogger.instance.info("Server transaction global status: "
						+ ((PaymentTransaction) this.transaction).globalStatus);
			int i = analyseTrmResponse();
			// analyseTrmResponse returns 1 to go on and 21 for online PIN, and 22 and 23 are let
			// through as well. Any other result, 0 or -1, turns online PIN off and sets resultCode
			// to 1 before being returned.
			if (i != 1 && i != 22 && i != 23 && i != 21) {
				((PaymentTransaction) this.transaction).onlinePinRequired = false;
				((PaymentTransaction) this.transaction).resultCode = 1;
				return i;
			}
			// Non-reservation payments, and any payment whose resultCode is already 1, end here
			// with 1. Only reservation types with another resultCode reach completion2Helper.
			if (((((PaymentTransaction) this.transaction).paymentType != PaymentTypes.RESERVATION)
					&& (((PaymentTransaction) this.transaction).paymentType != PaymentTypes.RESERVATION_FOLLOW_UP))
					|| (((PaymentTransaction) this.transaction).resultCode == 1))
				return 1;
			return completion2Helper();

		} catch (Exception ex) {
			// Any exception from building, sending or analysing the request gives -1, which
			// startFlow treats as fatal.
			if (BufferingLogger.instance.isLoggable(Level.SEVERE)) BufferingLogger.instance.severe("openTransactionAndTRM() "
					+ ex);
			return -1;
		}
	}

	/** A reservation goes on through authorization and completion like any other payment. */
	private int completion2Helper() {
		// Always 1, so openTransaction returns 1 on both of its success paths.
		return 1;
	}

	/**
	 * Checks the risk flags in a fixed order, and the first flag that matches decides, so a card
	 * that is both forbidden and expired shows CARTE INTERDITE. Returns -1 for missing context or
	 * flags, or when the duplicate question is declined. Returns 0 for a refusal, 21 for online
	 * PIN, and 1 to go on.
	 */
	private int analyseTrmResponse() {
		if (this.transaction == null) {
			if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() ...");
			}
			UiHelper.showMessageWithDelay(this.callback,
					"INCID TECHNIQUE", TerminalMessage.PROCESSING_ERROR,
					ErrorCode.DEFAULT_LANGUAGE, 2000);
			return -1;
		}

		ByteBitSet flags = ((PaymentTransaction) this.transaction).getRiskFlags();
		if (flags == null) {
			if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse(): no extendedTVR");
			}
			UiHelper.showMessageWithDelay(this.callback,
					"INCID TECHNIQUE", TerminalMessage.PROCESSING_ERROR,
					ErrorCode.DEFAULT_LANGUAGE, 2000);
			return -1;
		}
		if (flags.isFlagSet(TransactionDecision.TRANSACTION_NOT_ALLOWED)) {
			if (BufferingLogger.instance.isLoggable(Level.WARNING))
				BufferingLogger.instance.warning("analyseOpenTransactionAndTRMResponse(): TRANSACTION_NOT_ALLOWED");
			UiHelper.showTypeDeclined(this.callback);
			return 0;
		}
		// Amounts that are too high or too low are refused without any message on screen.
		if (flags.isFlagSet(TransactionDecision.AMOUNT_TOO_HIGH)) {
			if (BufferingLogger.instance.isLoggable(Level.WARNING))
				BufferingLogger.instance.warning("analyseOpenTransactionAndTRMResponse(): AMOUNT_TOO_HIGH");
			return 0;
		}
		if (flags.isFlagSet(TransactionDecision.AMOUNT_TOO_LOW)) {
			if (BufferingLogger.instance.isLoggable(Level.WARNING))
				BufferingLogger.instance.warning("analyseOpenTransactionAndTRMResponse(): AMOUNT_TOO_LOW");
			return 0;
		}
		if (flags.isFlagSet(TransactionDecision.UNKNOWN_CURRENCY)) {
			if (BufferingLogger.instance.isLoggable(Level.ALL))
				BufferingLogger.instance.info("analyseOpenTransactionAndTRMResponse(): UNKNOWN_CURRENCY 1658");
			UIRequest request = new UIRequest(
					ActionType.QUESTION, "MONNAIE REFUSEE", 30000L,
					false, UiHelper.validButtons,
					MessageCode.CURRENCY_DECLINED);
			this.callback.postUIRequest(request);
			return 0;
		}
		if (flags.isFlagSet(TransactionDecision.PAN_LENGTH_INVALID)) {
			if (BufferingLogger.instance.isLoggable(Level.ALL))
				BufferingLogger.instance.severe("analyzeTerminalRiskManagementResponse(): PAN_LENGTH_INVALID");
			UIRequest request = new UIRequest(
					ActionType.QUESTION, "CARTE INVALIDE", 30000L,
					false, UiHelper.validButtons,
					MessageCode.INVALID_CARD);
			this.callback.postUIRequest(request);
			return 0;
		}
		if (flags.isFlagSet(TransactionDecision.LUHN_KEY_INVALID)) {
			if (BufferingLogger.instance.isLoggable(Level.ALL))
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse(): LUHN_KEY_INVALID");
			UIRequest request = new UIRequest(
					ActionType.QUESTION, "CARTE INVALIDE", 30000L,
					false, UiHelper.validButtons,
					MessageCode.INVALID_CARD);
			this.callback.postUIRequest(request);
			return 0;
		}
		if (flags.isFlagSet(TransactionDecision.UNKNOWN_SERVICE_CODE)) {
			if (BufferingLogger.instance.isLoggable(Level.ALL))
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() UNKNOWN_SERVICE_CODE");
			UIRequest request = new UIRequest(
					ActionType.QUESTION, "CARTE INVALIDE", 30000L,
					false, UiHelper.validButtons,
					MessageCode.INVALID_CARD);
			this.callback.postUIRequest(request);
			return 0;
		}
		// These two refusals record an extended result code on the transaction instead of showing
		// a message.
		if (flags.isFlagSet(TransactionDecision.TRANSACTION_NOT_FOUND)) {
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse(): TRANSACTION_NOT_FOUND");
			((PaymentTransaction) this.transaction).addExtendedResult(27);
			return 0;
		}
		if (flags.isFlagSet(TransactionDecision.ALREADY_VOIDED)) {
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse(): ALREADY_VOIDED");
			((PaymentTransaction) this.transaction).addExtendedResult(28);
			return 0;
		}
		// A test card only triggers a notice; the checks below still run.
		if (flags.isFlagSet(TransactionDecision.TEST_CARD)) {
			if (BufferingLogger.instance.isLoggable(Level.WARNING))
				BufferingLogger.instance.warning("analyseOpenTransactionAndTRMResponse(): Test card");
			this.callback.postUIRequest(
					new UIRequest(ActionType.QUESTION,
							"CARTE DE TEST", 30000L,
							false, UiHelper.validButtons,
							MessageCode.TEST_CARD));
		}
		if ((flags.isFlagSet(TransactionDecision.BIN_FORBIDDEN)) || (flags.isFlagSet(TransactionDecision.CARD_FORBIDDEN))) {
			if (BufferingLogger.instance.isLoggable(Level.ALL))
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() BIN_FORBIDDEN or CARD_FORBIDDEN");
			UiHelper.askQuestionWithStatus(this.callback,
					"CARTE INTERDITE", TerminalMessage.CARD_DENIED,
					((PaymentTransaction) this.transaction).languageCode, 30000,
					MessageCode.FORBIDDEN_CARD);
			return 0;
		}
		if ((flags.isFlagSet(TransactionDecision.BIN_REFUSED)) || (flags.isFlagSet(TransactionDecision.CARD_REFUSED))) {
			if (BufferingLogger.instance.isLoggable(Level.ALL))
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() BIN_REFUSED or CARD_REFUSED");
			UiHelper.askQuestionWithStatus(this.callback,
					"CARTE REFUSEE", TerminalMessage.CARD_DENIED,
					((PaymentTransaction) this.transaction).languageCode, 30000,
					MessageCode.REFUSED_CARD);
			return 0;
		}
		if (flags.isFlagSet(TransactionDecision.CARD_EXPIRED)) {
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() CARD_EXPIRED");
			UiHelper.askQuestionWithStatus(this.callback,
					"CARTE PERIMEE", TerminalMessage.CARD_EXPIRED,
					((PaymentTransaction) this.transaction).languageCode, 30000,
					MessageCode.EXPIRED_CARD);
			return 0;
		}
		if (flags.isFlagSet(TransactionDecision.CARD_NOT_YET_VALID)) {
			if (BufferingLogger.instance.isLoggable(Level.ALL))
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() CARD_NOT_YET_VALID");
			UiHelper.askQuestionWithStatus(this.callback,
					"CARTE INVALIDE", TerminalMessage.CARD_NOT_ACCEPTED,
					((PaymentTransaction) this.transaction).languageCode, 30000,
					MessageCode.UNKNOWN);
			return 0;
		}
		if (flags.isFlagSet(TransactionDecision.WRONG_ENTRY_MODE)) {
			if (BufferingLogger.instance.isLoggable(Level.ALL))
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() WRONG_ENTRY_MODE");
			return 0;
		}
		if (flags.isFlagSet(TransactionDecision.CHIP_MUST_BE_USED)) {
			if (BufferingLogger.instance.isLoggable(Level.ALL))
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() CHIP_MUST_BE_USED");
			UIRequest request = new UIRequest(ActionType.QUESTION,
					"LECTURE PUCE", 30000L, false,
					UiHelper.validButtons, MessageCode.SMARTCARD_READER);
			this.callback.postUIRequest(request);
			return 0;
		}
		String str;
		// Only a SUCCESS global status can lead to 1 or 21. Any other status, null included, ends
		// in the refusal at the bottom with resultCode set to 1.
		if ((((PaymentTransaction) this.transaction).globalStatus != null) &&
				(((PaymentTransaction) this.transaction).globalStatus.contentEquals(ResultEnumeration.SUCCESS.value))) {
			if (flags.isFlagSet(TransactionDecision.DUPLICATE_TRS)) {
				if (BufferingLogger.instance.isLoggable(Level.ALL))
					BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() DUPLICATE_TRS");
				UIRequest request = new UIRequest(
						ActionType.QUESTION,
						"Transaction en double, souhaitez vous poursuivre ?",
						30000L, false,
						UiHelper.validCancelButtons,
						MessageCode.DUPLICATE_TRANSACTION);
				// The whole reply is compared with VALIDER, ignoring case. A null, empty or any
				// other reply gives -1, and acceptance clears DUPLICATE_TRS so later readers of
				// the flags no longer see it.
				str = this.callback
						.postUIRequest(request);
				if ((str == null) || (str.isEmpty())) {
					return -1;
				}
				if (BufferingLogger.instance.isLoggable(Level.ALL))
					BufferingLogger.instance.info("Continue on duplicate transaction: " + str);
				if (!str.equalsIgnoreCase("VALIDER"))
					return -1;
				flags.clearFlag(TransactionDecision.DUPLICATE_TRS);
			}
			// A VALIDER reply sets approvalPending. Any other reply, null included, leaves it as
			// it was and the flow goes on.
			if (((PaymentTransaction) this.transaction).contactlessSupported) {
				if (BufferingLogger.instance.isLoggable(Level.INFO))
					BufferingLogger.instance.info("analyseOpenTransactionAndTRMResponse(): DIFFERED DEBIT");
				UIRequest request = new UIRequest(
						ActionType.QUESTION, "DEBIT DIFFERE ?",
						60000L, false,
						UiHelper.validCancelButtons,
						MessageCode.DIFERRED_DEBIT);
				str = this.callback
						.postUIRequest(request);
				if ((str != null)
						&& (str.equalsIgnoreCase("VALIDER"))) {
					((PaymentTransaction) this.transaction).approvalPending = true;
				}
			}
			// Online PIN returns 21 before the CVV step, so no CVV is asked in that case.
			if (flags.isFlagSet(TransactionDecision.PIN_ONLINE_REQUIRED))
				return 21;
			// askCVVIfNeeded gives 0 when no CVV is needed and 1 when one was keyed, and both lead
			// to 1. Only -1 becomes a refusal with resultCode set to 1.
			int i = askCVVIfNeeded();
			if (i < 0) {
				((PaymentTransaction) this.transaction).resultCode = 1;
				return 0;
			}
			return 1;

		}
		if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
			BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse(): Server refused");
		}
		((PaymentTransaction) this.transaction).resultCode = 1;
		return 0;
	}

	/**
	 * Reads the CVV length bounds and the mandatory flag from reservationId, parsed as TLV. A null
	 * or empty reservationId means no prompt and a result of 0. Returns 1 for an accepted entry
	 * and -1 for a cancel, three failures or a parse error.
	 */
	private int askCVVIfNeeded() {
		if ((this.transaction.reservationId == null) || (this.transaction.reservationId.isEmpty())) {
			if (BufferingLogger.instance.isLoggable(Level.INFO)) {
				BufferingLogger.instance.info("askCVVIfNeeded() not needed");
			}
			return 0;
		}
		try{
			TlvData tlvData = new TlvData(this.transaction.reservationId);
			// CVV entry settings: minimum length, maximum length, whether an entry is mandatory
			int i = 3;
			int j = 3;
			int k = 1;
			TlvElement element;
			// Later elements with the same tag overwrite earlier ones, unknown tags are ignored,
			// and absent tags keep the defaults of 3, 3 and mandatory.
			Iterator iterator = tlvData.iterator();
			while (iterator.hasNext()) {
				element = (TlvElement)iterator.next();
				switch (element.tag) {
				case -538738342:
					i = TlvData.decodeInt(element.value);
					break;
				case -538738341:
					j = TlvData.decodeInt(element.value);
					break;
				case -538869443:
					k = TlvData.decodeBoolean(element.value) ? 1 : 0;
					break;
				case -538738331:
					new String(element.value);
					break;
				default:
					break;

				}
			}
			int tries = 3;
			do {
				if (tries <= 0)
					break;
				UIRequest request = new UIRequest(ActionType.KEYS_ENTRY,
						"Code CVV", 600000L, false,
						UiHelper.validCancelButtons,
						i, j, MessageCode.UNKNOWN);
				String str;
				if ((str = this.callback.postUIRequest(request)) == null) {
					if (BufferingLogger.instance.isLoggable(Level.SEVERE))
						BufferingLogger.instance.severe("askCVVIfNeeded() result is null");
					return -1;
				}
				// A reply of just ';' splits into an empty array, which the next check catches.
				String[] arrayOfString = str.split(";");
				if (arrayOfString.length <= 0) {
					if (BufferingLogger.instance.isLoggable(Level.SEVERE))
						BufferingLogger.instance.severe("askCVVIfNeeded() result is empty");
					return -1;
				}
				// Any button other than VALIDER, ANNULER included, aborts the entry at once
				// without using the remaining tries.
				if (!arrayOfString[0].equals("VALIDER")) {
					if (BufferingLogger.instance.isLoggable(Level.WARNING))
						BufferingLogger.instance.warning("askCVVIfNeeded() entry aborted");
					return -1;
				}
				String cvv = null;
				if (arrayOfString.length > 1) {
					cvv = arrayOfString[1];
				}
				if (cvv == null) {
					cvv = "";
				}
				// With the default bounds of 3 and 3, VALIDER;123 passes and VALIDER;12 fails.
				// When the mandatory flag k is 0, a bare VALIDER is accepted by the check that
				// follows.
				if ((cvv.length() >= i) && (cvv.length() <= j)) {
					if (BufferingLogger.instance.isLoggable(Level.INFO))
						BufferingLogger.instance.info("askCVVIfNeeded() cvv keyed");
					return 1;
				}
				if ((cvv.isEmpty()) && (k == 0)) {
					if (BufferingLogger.instance.isLoggable(Level.WARNING))
						BufferingLogger.instance.warning("askCVVIfNeeded() no entry is allowed");
					return 1;
				}
				request = new UIRequest(ActionType.QUESTION,
						"CVV INVALIDE", 600000L, false,
						UiHelper.validButtons, MessageCode.UNKNOWN);
				this.callback.postUIRequest(request);
				// After the third rejected entry the prompt is not shown again and the step fails.
				if (tries <= 1) {
					if (BufferingLogger.instance.isLoggable(Level.SEVERE))
						BufferingLogger.instance.severe("askCVVIfNeeded() too many tries");
					return -1;
				}
				tries--;
			} while (tries > 0);
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
				BufferingLogger.instance.severe("askCVVIfNeeded() never here");
			return -1;
		}  catch (Exception ex) {
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
				BufferingLogger.instance.severe("askCVVIfNeeded() "
						+ ex);
			return -1;
		}
	}

	/**
	 * Sends an authorization request only when online PIN is required. Otherwise it only turns a
	 * pending resultCode of -1 into 0 when the global status is SUCCESS. Returns 1 even after a
	 * refused authorization, so startFlow still reaches complete; only an exception gives -1.
	 */
	@Override
	public final int authorize() {
		try {
			if (((PaymentTransaction) this.transaction).onlinePinRequired) {
				int i = manageManualAuth();
				// When manageManualAuth returns 1, the transaction is marked as forced before the
				// call, with status and outcome 2 and response code Y1. The authorization request
				// below is still sent in both cases.
				if (i == 1) {
					((PaymentTransaction) this.transaction).getRiskFlags().setFlag(TransactionDecision.FORCED_BEFORE_CALL);
					((PaymentTransaction) this.transaction).authorizationStatus = 2;
					((PaymentTransaction) this.transaction).authorizationOutcome = 2;
					((PaymentTransaction) this.transaction).authorizationResponseCode = "Y1";
				} else {
					UIRequest request = new UIRequest(ActionType.MESSAGE, "AUTOR EN COURS", MessageCode.AUTOR_IN_PROGRESS);
					this.callback.postUIRequest(request);
				}
				XPDEResponse response = callWebMethod(XpdeRequestBuilder.createAuthorizationRequest(this.webClient.listener, (PaymentTransaction) this.transaction));
				((PaymentTransaction) this.transaction).setAuthorizationResponse(response);
				// Only an analysis result of 1 gives resultCode 0; 0 and -1 both give resultCode
				// 1.
				int j = analyseAuthorizationResponse();
				switch (j){
					case 1:
						((PaymentTransaction) this.transaction).resultCode = 0;
						break;
					default:
						((PaymentTransaction) this.transaction).resultCode = 1;
				}
			}
			else if ((((PaymentTransaction) this.transaction).resultCode == -1) &&
					(((PaymentTransaction) this.transaction).globalStatus != null) &&
					(((PaymentTransaction) this.transaction).globalStatus.contentEquals(ResultEnumeration.SUCCESS.value))) {
				((PaymentTransaction) this.transaction).resultCode = 0;
			}
			return 1;
		} catch (Exception ex) {
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
				BufferingLogger.instance.severe("authorization() " + ex);
		}
		return -1;
	}

	/**
	 * Returns 1 when the authorization is approved, accepted in part, accepted on referral or
	 * forced after the call. Returns 0 when it is refused or forbidden, and -1 when there is no
	 * context or no flags.
	 */
	private int analyseAuthorizationResponse() {
		int i;
		if (this.transaction == null) {
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
				BufferingLogger.instance.severe("analyseAuthorizationResponse(): no context");
			return -1;
		}

		ByteBitSet flags = ((PaymentTransaction) this.transaction).getRiskFlags();
		if (flags == null) {
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
				BufferingLogger.instance.severe("analyseAuthorizationResponse(): no extendedTVR");
			UiHelper.showMessageWithDelay(this.callback, "INCID TECHNIQUE", TerminalMessage.PROCESSING_ERROR, ErrorCode.DEFAULT_LANGUAGE, 2000);
			return -1;
		}

		// Both server texts are shown, each only when non-empty, before any decision is taken.
		String str = ((PaymentTransaction) this.transaction).issuerScript;
		if ((str != null) && (!str.isEmpty())) {
			if (BufferingLogger.instance.isLoggable(Level.INFO)) {
				BufferingLogger.instance.info("analyseAuthorizationResponse(): AuthDisplayMerchantMessage: " + str);
			}
			UiHelper.showMessageWithCode(this.callback, str, 1000, MessageCode.ACQUIRER_CUSTOM_MESSAGE);
		}
		str = ((PaymentTransaction) this.transaction).issuerScriptResult;
		if ((str != null) && (!str.isEmpty())) {
			if (BufferingLogger.instance.isLoggable(Level.INFO)) {
				BufferingLogger.instance.info("analyseAuthorizationResponse(): AuthDisplayCardHolderMessage: " + str);
			}
			UiHelper.displayMessage(this.callback, str, 1000, MessageCode.ACQUIRER_CUSTOM_MESSAGE);
		}
		// A refusal skips the branches below but still reaches the referral and forcing stage
		// further down.
		if (flags.isFlagSet(TransactionDecision.AUTHORIZATION_REFUSED)) {
			if (BufferingLogger.instance.isLoggable(Level.WARNING)) {
				BufferingLogger.instance.warning("analyzeAuthorizationResponse(): AUTHORIZATION_REFUSED");
			}
			i = DefaultValues.REFUSED;
		} else {
			// A forbidden card returns 0 straight away, so neither referral nor forcing is
			// offered.
			if (flags.isFlagSet(TransactionDecision.AUTHORIZATION_FORBIDDEN)) {
				if (BufferingLogger.instance.isLoggable(Level.WARNING)) {
					BufferingLogger.instance.warning("analyzeAuthorizationResponse(): AUTHORIZATION_FORBIDDEN");
				}
				UiHelper.showMessageWithDelay(this.callback, "CARTE INTERDITE", TerminalMessage.CARD_DENIED, ((PaymentTransaction) this.transaction).languageCode, 2000);
				this.callback.postUIRequest(new UIRequest(ActionType.QUESTION, "CARTE INTERDITE\nCAPTURER CARTE", 30000L, false, UiHelper.validButtons, MessageCode.FORBIDDEN_CARD_WITH_CATCH_CARD));
				i = DefaultValues.FORBIDDEN;
				return 0;
			}
			// An incident falls through after a two-second pause. It goes to dealReferral only
			// when isForcable() is exactly 1, and to forcing when it is above 0.
			if (flags.isFlagSet(TransactionDecision.AUTHORIZATION_INCIDENT)) {
				if (BufferingLogger.instance.isLoggable(Level.WARNING)) {
					BufferingLogger.instance.warning("analyzeAuthorizationResponse(): AUTHORIZATION_INCIDENT");
				}
				this.callback.postUIRequest(new UIRequest(ActionType.MESSAGE, "ECHEC AUTOR", 0L, false, null, MessageCode.AUTOR_ERROR));
				HexCodec.sleep(2000);
				i = DefaultValues.INCIDENT;
			} else if (flags.isFlagSet(TransactionDecision.PARTIAL_AUTHORIZATION)) {
				if (BufferingLogger.instance.isLoggable(Level.WARNING)) {
					BufferingLogger.instance.warning("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION");
				}
				i = DefaultValues.PARTIAL;
				// A partial authorization is settled entirely by dealPartialAuthorization; only
				// its result of 1 counts as approval.
				int j = dealPartialAuthorization();
				if (j == 1) {
					if (BufferingLogger.instance.isLoggable(Level.INFO))
						BufferingLogger.instance.info("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION ok");
				} else if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
					BufferingLogger.instance.severe("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION returned " + j);
				}
				return j != 1 ? 0 : 1;
			} else {
				// With none of the flags above and no referral, the authorization counts as
				// approved.
				if (!flags.isFlagSet(TransactionDecision.AUTHORIZATION_REFERRAL)) {
					i = DefaultValues.AUTHORIZED;
					return 1;
				}
				if (BufferingLogger.instance.isLoggable(Level.WARNING))
					BufferingLogger.instance.warning("analyzeAuthorizationResponse(): AUTHORIZATION_REFERRAL");
				i = DefaultValues.REFERRAL;
			}
		}
		int k;
		// A referral, or an incident when isForcable() is exactly 1, goes through dealReferral
		// first, and only its result of 1 ends with approval.
		if ((flags.isFlagSet(TransactionDecision.AUTHORIZATION_REFERRAL)) || ((flags
				.isFlagSet(TransactionDecision.AUTHORIZATION_INCIDENT)) && (isForcable() == 1))) {
			if ((k = dealReferral()) == 1) {
				if (BufferingLogger.instance.isLoggable(Level.ALL))
					BufferingLogger.instance.info("analyzeAuthorizationResponse(): referral ok");
				return 1;
			}
			if (k == 0) {
				if (BufferingLogger.instance.isLoggable(Level.ALL))
					BufferingLogger.instance.info("analyzeAuthorizationResponse(): referral ko");
			} else if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
				BufferingLogger.instance.severe("analyzeAuthorizationResponse(): dealReferral returned " + k);
			}
		}
		// Forcing is offered whenever the forcing mode is above 0, even after a plain refusal. A
		// result from manageForcing other than 0 or 1 marks the transaction as aborted by the
		// merchant.
		if (isForcable() > 0) {
			if ((k = manageForcing()) == 1) {
				((PaymentTransaction) this.transaction).getRiskFlags().setFlag(TransactionDecision.FORCED_AFTER_CALL);
				if (BufferingLogger.instance.isLoggable(Level.ALL))
					BufferingLogger.instance.info("analyzeMagStripeAuthorizationResponse(): force after ok");
				return 1;
			}
			if (k == 0) {
				if (BufferingLogger.instance.isLoggable(Level.ALL))
					BufferingLogger.instance.info("analyzeMagStripeAuthorizationResponse(): force after ko");
			} else {
				flags.setFlag(TransactionDecision.MERCHANT_ABORT);
				if (BufferingLogger.instance.isLoggable(Level.ALL))
					BufferingLogger.instance.severe("analyzeMagStripeAuthorizationResponse(): manageForcing returned " + k);
			}
		} else if (flags.isFlagSet(TransactionDecision.AUTHORIZATION_REFERRAL)) {
			// A referral with no forcing mode available is recorded as a merchant abort.
			flags.setFlag(TransactionDecision.MERCHANT_ABORT);
		}
		return 0;
	}

	/**
	 * Sends the completion request and returns 1, or -1 on an exception after setting resultCode
	 * to 1.
	 */
	@Override
	public final int complete() {
		try {
			// A resultCode still at -1 is settled from globalStatus first, 0 for SUCCESS and 1
			// otherwise, so the pending -1 never goes into the request.
			if (((PaymentTransaction) this.transaction).resultCode == -1) {
				if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
					BufferingLogger.instance.severe("should be handled !!!!");
				}
				if ((((PaymentTransaction) this.transaction).globalStatus != null) &&
						(((PaymentTransaction) this.transaction).globalStatus.contentEquals(ResultEnumeration.SUCCESS.value))) {
					((PaymentTransaction) this.transaction).resultCode = 0;
				} else {
					((PaymentTransaction) this.transaction).resultCode = 1;
				}
			}
			XPDEResponse response = this.callWebMethod(XpdeRequestBuilder.createCompletionRequest(this.webClient.listener, (PaymentTransaction) this.transaction, ((PaymentTransaction) this.transaction).sessionId));
			((PaymentTransaction) this.transaction).setCompletionResponse(response);
			if (BufferingLogger.instance.isLoggable(Level.INFO)) {
				BufferingLogger.instance.info("Server transaction global status: " + ((PaymentTransaction) this.transaction).globalStatus);
			}
			return 1;
		} catch (Exception ex) {
			if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
				BufferingLogger.instance.severe("completion() " + ex);
			}
			((PaymentTransaction) this.transaction).resultCode = 1;
		}
		return -1;
	}

	@Override
	public final void abort() {
	}

	/**
	 * Runs initTransaction, openTransaction, authorize and complete in that order. Each failure
	 * marks globalStatus as ERROR, and every step but initTransaction also sets resultCode to 1.
	 * Returns 1 only when all the steps it ran succeeded.
	 */
	public final int startFlow() {
		// A failed initTransaction sets only globalStatus; resultCode keeps whatever value it had.
		if (initTransaction() != 1) {
			((PaymentTransaction) this.transaction).globalStatus = ResultEnumeration.ERROR.value;
			return -1;
		}
		UiHelper.showMessageWithDelay(this.callback,
				"PATIENTEZ", TerminalMessage.PLEASE_WAIT,
				((PaymentTransaction) this.transaction).languageCode, 0);

		int i = openTransaction();
		if (i < 0) {
			((PaymentTransaction) this.transaction).globalStatus = ResultEnumeration.ERROR.value;
			((PaymentTransaction) this.transaction).resultCode = 1;
			return i;
		}
		// A result of 0 is a refusal already recorded with resultCode 1. Authorization is skipped,
		// but completion still runs.
		if (i > 0) {
			int j = authorize();
			if (j < 0) {
				if (BufferingLogger.instance.isLoggable(Level.SEVERE))
					BufferingLogger.instance.severe(" startFlow() AUTHORIZATION FAILED or ABORTED");
				((PaymentTransaction) this.transaction).globalStatus = ResultEnumeration.ERROR.value;
				((PaymentTransaction) this.transaction).resultCode = 1;
				return j;
			}
		}
		int k = complete();
		if (k < 0) {
			((PaymentTransaction) this.transaction).globalStatus = ResultEnumeration.ERROR.value;
			((PaymentTransaction) this.transaction).resultCode = 1;
			return k;
		}
		return 1;
	}

	/**
	 * Forces the entry mode to keyed and shows the wait message as soon as the object is built;
	 * startFlow shows it again once the card data are keyed.
	 */
	public TransactionManual(UICallback callback,
			PaymentTransaction transaction, DeviceInfo deviceInfo, NepWebClient session,
			DeviceSession listener) {
		super(callback, transaction, deviceInfo, session, null);
		transaction.entryMode = EntryModeEnumeration.ENTRY_MODE_KEYED;
		UiHelper.showMessageWithDelay(callback,
				"PATIENTEZ", TerminalMessage.PLEASE_WAIT,
				transaction.languageCode, 0);
	}

	/**
	 * Reads resultHolder, so it needs initTransaction to have stored one first.
	 */
	@Override
	public final String getCardLine1() {
		return ((PaymentTransaction) this.transaction).resultHolder.name;
	}

	@Override
	public final String getCardLine2() {
		return ((PaymentTransaction) this.transaction).resultHolder.value;
	}
}
