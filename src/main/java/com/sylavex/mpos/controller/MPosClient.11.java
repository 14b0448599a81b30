package com.sylavex.mpos.controller;
import com.sylavex.BufferingLogger;
import com.sylavex.ByteBitSet;
import com.sylavex.HexCodec;
import com.sylavex.NepClientExtended;
import com.sylavex.PaymentTransaction;
import com.sylavex.TransactionDecision;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Customer;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MeanOfPayment;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResponseBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The MPosClient class manages M-POS payment transactions.
 */
public class MPosClient extends NepClientExtended {
	/** The software version */
	private static String version = "2.0.7-a";
	/** The common purpose logger */
	private static final Logger logger = BufferingLogger.instance;
	private String merchantId;
	private String cardType;
	private String clientId;
	private boolean cardRemoved;
	/**
	 * Set when a duplicate transaction is declined.
	 */
	private boolean busy2;

	/** The UI button labels */
	private final String[] validateLabels = { "VALIDER" };

	/*
	 * TERMINAL RISK MANAGEMENT
	 */

	private int analyzeTerminalRiskResponse(PaymentTransaction context, UICallback uiCallback) {
		// Returns 1 to continue, 0 when the card is locally refused (forbidden, refused, declined
		// duplicate) and -1 to quit. Checks run in order and the first one that fails decides. A
		// test card only shows a warning and goes on.
		ByteBitSet extendedTVR;
		String dialog;
		UIRequest ui;

		if (context == null) {
			// Messages here are written only when the logger level is ALL, because
			// isLoggable(Level.ALL) is false at any higher level.
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse(): no context");
			return (-1);
		}
		extendedTVR = context.getRiskFlags();
		if (extendedTVR == null) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse(): no extendedTVR");
			return (-1);
		}

		if (extendedTVR.isFlagSet(TransactionDecision.TEST_CARD)) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.warning("analyzeMagStripeTerminalRiskManagementResponse(): Test card");
			ui = new UIRequest(ActionType.QUESTION, "CARTE DE TEST", 30000, false, validateLabels, MessageCode.TEST_CARD);
			dialog = uiCallback.postUIRequest(ui);
		}

		if (extendedTVR.isFlagSet(TransactionDecision.PAN_LENGTH_INVALID)) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse(): PAN_LENGTH_INVALID");
			ui = new UIRequest(ActionType.QUESTION, "CARTE INVALIDE", 30000, false, validateLabels, MessageCode.INVALID_CARD);
			dialog = uiCallback.postUIRequest(ui);
			return (-1);
		}

		if (extendedTVR.isFlagSet(TransactionDecision.LUHN_KEY_INVALID)) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse(): LUHN_KEY_INVALID");
			ui = new UIRequest(ActionType.QUESTION, "CARTE INVALIDE", 30000, false, validateLabels, MessageCode.INVALID_CARD);
			dialog = uiCallback.postUIRequest(ui);
			return (-1);
		}

		// Forbidden and refused cards return 0 rather than -1, unlike the other card checks.
		if (extendedTVR.isFlagSet(TransactionDecision.BIN_FORBIDDEN) || extendedTVR.isFlagSet(TransactionDecision.CARD_FORBIDDEN)) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse() BIN_FORBIDDEN or CARD_FORBIDDEN");
			ui = new UIRequest(ActionType.QUESTION, "CARTE INTERDITE", 30000, false, validateLabels, MessageCode.FORBIDDEN_CARD);
			dialog = uiCallback.postUIRequest(ui);
			return (0);
		}

		if (extendedTVR.isFlagSet(TransactionDecision.BIN_REFUSED) || extendedTVR.isFlagSet(TransactionDecision.CARD_REFUSED)) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse() BIN_REFUSED or CARD_REFUSED");
			ui = new UIRequest(ActionType.QUESTION, "CARTE REFUSEE", 30000, false, validateLabels, MessageCode.REFUSED_CARD);
			dialog = uiCallback.postUIRequest(ui);
			return (0);
		}

		if (extendedTVR.isFlagSet(TransactionDecision.CARD_EXPIRED)) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse() CARD_EXPIRED");
			ui = new UIRequest(ActionType.QUESTION, "CARTE PERIMEE", 30000, false, validateLabels, MessageCode.EXPIRED_CARD);
			dialog = uiCallback.postUIRequest(ui);
			return (-1);
		}

		// Not-yet-valid and wrong-entry-mode cards quit without a message to the user.
		if (extendedTVR.isFlagSet(TransactionDecision.CARD_NOT_YET_VALID)) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse() CARD_NOT_YET_VALID");
			return (-1);
		}

		if (extendedTVR.isFlagSet(TransactionDecision.UNKNOWN_SERVICE_CODE)) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse() UNKNOWN_SERVICE_CODE");
			ui = new UIRequest(ActionType.QUESTION, "CARTE INVALIDE", 30000, false, validateLabels, MessageCode.INVALID_CARD);
			dialog = uiCallback.postUIRequest(ui);
			return (-1);
		}

		if (extendedTVR.isFlagSet(TransactionDecision.WRONG_ENTRY_MODE)) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse() WRONG_ENTRY_MODE");
			return (-1);
		}

		if (extendedTVR.isFlagSet(TransactionDecision.CHIP_MUST_BE_USED)) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse() CHIP_MUST_BE_USED");
			ui = new UIRequest(ActionType.QUESTION, "LECTURE PUCE", 30000, false, validateLabels, MessageCode.SMARTCARD_READER);
			dialog = uiCallback.postUIRequest(ui);
			return (-1);
		}

		String[] buttons = { "VALIDER", "ANNULER" };
		// Duplicate handling comes after every check that ends the transaction, so the question is
		// only asked for a card that passed them.
		if (extendedTVR.isFlagSet(TransactionDecision.DUPLICATE_TRS)) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeTerminalRiskManagementResponse() DUPLICATE_TRS");
			ui = new UIRequest(ActionType.QUESTION, "Transaction en double, souhaitez vous poursuivre ?", 30000, false, buttons, MessageCode.DUPLICATE_TRANSACTION);
			dialog = uiCallback.postUIRequest(ui);
			if (dialog == null || dialog.isEmpty()) {
				context.globalStatus = ResultEnumeration.REFUSED.value;
				context.iccDataBytes = null;
				context.terminalDataBytes = null;
				busy2 = true;
				return 0;
			} else {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("Continue on duplicate transaction: " + dialog);
				// Only the first button, compared ignoring case, continues. This refusal mirrors
				// the empty-answer branch: refused status, no chip or terminal data, busy2 set.
				if (!dialog.equalsIgnoreCase(buttons[0])) {
					context.globalStatus = ResultEnumeration.REFUSED.value;
					context.iccDataBytes = null;
					context.terminalDataBytes = null;
					busy2 = true;
					return 0;
				} else {
					// Clearing the flag keeps a later pass over the same risk flags from asking
					// again.
					extendedTVR.clearFlag(TransactionDecision.DUPLICATE_TRS);
				}
			}
		}

		return (1);
	}

	/**
	 * Analyzes the magnetic stripe authorization response.
	 * 
	 * @param context Payment context
	 * @param uiCallback UICallback implementation for displays, beeps, user entry...
	 * @return 1 to continue
	 * @return 0 not to consider this transaction (locally refused)
	 * @return -1 to quit
	 */
	private int analyzeAuthorizationResponse2(PaymentTransaction context, UICallback uiCallback) {
		String ausyDisplay;
		ByteBitSet extendedTVR;
		int dealRet;
		String dialog;
		UIRequest ui;

		if (context == null) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeAuthorizationResponse(): no context");
			return (-1);
		}

		/*
		 * Authorization message
		 */
		if ((ausyDisplay = context.issuerScript) != null && !ausyDisplay.isEmpty()) {
			// The issuer text is shown as a merchant message for two seconds before the risk flags
			// are read.
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("analyzeMagStripeAuthorizationResponse(): AuthDisplayMerchantMessage: " + ausyDisplay);
			ui = new UIRequest(ActionType.MESSAGE, ausyDisplay, 00, false, null, MessageCode.ACQUIRER_CUSTOM_MESSAGE);
			uiCallback.postUIRequest(ui);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/*
		 * Authorization analysis
		 */
		extendedTVR = context.getRiskFlags();
		if (extendedTVR == null) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.severe("analyzeMagStripeAuthorizationResponse(): no extendedTVR");
			return (-1);
		}

		// forbidden / catch / can't validate
		if (extendedTVR.isFlagSet(TransactionDecision.AUTHORIZATION_FORBIDDEN)) {
			// Forbidden is checked before the approval outcome, so it wins even when
			// authorizationOutcome is 1.
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.warning("analyzeMagStripeAuthorizationResponse(): AUTHORIZATION_FORBIDDEN");
			ui = new UIRequest(ActionType.QUESTION, "CARTE INTERDITE\nCAPTURER CARTE", 30000, false, validateLabels, MessageCode.FORBIDDEN_CARD_WITH_CATCH_CARD);
			dialog = uiCallback.postUIRequest(ui);
			return (0);
		}

		// error [incident] / technical failure
		if (extendedTVR.isFlagSet(TransactionDecision.AUTHORIZATION_INCIDENT)) {
			// An incident only shows "ECHEC AUTOR" for two seconds and falls through; it can still
			// lead to a referral or forcing below.
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.warning("analyzeMagStripeAuthorizationResponse(): AUTHORIZATION_INCIDENT");
			ui = new UIRequest(ActionType.MESSAGE, "ECHEC AUTOR", 00, false, null, MessageCode.AUTOR_ERROR);
			uiCallback.postUIRequest(ui);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// approved
		if (context.authorizationOutcome == 1) {
			if (logger != null && logger.isLoggable(Level.ALL))
				logger.info("analyzeMagStripeAuthorizationResponse(): ok");
			return (1);
		}
		// refused

		/*
		 * Authorization referral / call demand
		 */
		if (extendedTVR.isFlagSet(TransactionDecision.AUTHORIZATION_REFERRAL) || (extendedTVR.isFlagSet(TransactionDecision.AUTHORIZATION_INCIDENT) && this.isForcable2(context) == 1)) {
			// Reached when a referral was flagged, or on an incident when isForcable2 returns
			// exactly 1.
			dealRet = dealReferral2(context);
			if (dealRet == 1) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("analyzeMagStripeAuthorizationResponse(): referral ok");
				return (1);
			} else if (dealRet == 0) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("analyzeMagStripeAuthorizationResponse(): referral ko");
			} else {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.severe("analyzeMagStripeAuthorizationResponse(): dealReferral returned " + dealRet);
			}
		}

		/*
		 * Forced transaction demand
		 */
		if (this.isForcable2(context) > 0) {
			// Forcing is still offered after a refused or failed referral, as long as isForcable2
			// is positive.
			dealRet = manageForcing();
			if (dealRet == 1) {
				context.getRiskFlags().setFlag(TransactionDecision.FORCED_AFTER_CALL);
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("analyzeMagStripeAuthorizationResponse(): force after ok");
				return (1);
			} else if (dealRet == 0) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("analyzeMagStripeAuthorizationResponse(): force after ko");
			} else {
				// Any result from manageForcing other than 0 or 1 is recorded as a merchant abort.
				extendedTVR.setFlag(TransactionDecision.MERCHANT_ABORT);
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.severe("analyzeMagStripeAuthorizationResponse(): dealForcage returned " + dealRet);
			}
		} else {
			if (extendedTVR.isFlagSet(TransactionDecision.AUTHORIZATION_REFERRAL)) {
				// a referral that cannot be forced is treated as a merchant abort
				extendedTVR.setFlag(TransactionDecision.MERCHANT_ABORT);
			}
		}
		// Every path that was not approved, referred or forced ends here as locally refused.
		return (0);
	}

	/**
	 * Manage the manual authorization choice (authorization call or forcing).<br>
	 * 
	 * @param context Payment context
	 * @return 1 forcing accepted
	 * @return 0 authorization call chosen or forcing not allowed
	 * @return -1 to quit
	 */
	private int manageManualAuth2(PaymentTransaction context) {
		String dialog;

		while (true) {
			// Forcing is only offered once transactionCompleted is set; otherwise the call path is
			// chosen at once.
			if (!context.transactionCompleted) {
				if (logger != null && logger.isLoggable(Level.ALL))
					logger.info("manageManualAuth(): forcing before authorization not allowed");
				return 0;
			}

			String[] buttons = { "APPEL AUTO ?", "FORCAGE ?" };
			String[] f_buttons = { "APPEL AUTO ?" };
			UIRequest ui;
			// Without forcing rights only the call choice is listed.
			if (isForcable2(context) > 0)
				ui = new UIRequest(ActionType.MENU, "Choix Accepteur", 30000, false, buttons, MessageCode.MENU_FORCED_TRANSACTION);
			else
				ui = new UIRequest(ActionType.MENU, "Choix Accepteur", 30000, false, f_buttons, MessageCode.MENU_FORCED_TRANSACTION);

			// A null answer shows the menu again. A "FORCAGE ?" question answered with anything
			// but "OUI" also returns to the menu.
			if ((dialog = uiCallback.postUIRequest(ui)) != null) {
				// Answers are matched on button text ignoring case, so these literals must match
				// the labels above.
				if (dialog.equalsIgnoreCase("APPEL AUTO ?")) {
					if (logger != null && logger.isLoggable(Level.ALL))
						logger.info("manageManualAuth(): autorization call accepted");
					return (0);
				} else if (dialog.equalsIgnoreCase("FORCAGE ?")) {
					String[] f_buttons2 = { "OUI", "NON" };
					ui = new UIRequest(ActionType.QUESTION, "FORCAGE ?", 120000, true, f_buttons2, MessageCode.FORCED_TRANSACTION_QUESTION);
					if ((dialog = uiCallback.postUIRequest(ui)) != null) {
						if (dialog.equalsIgnoreCase("OUI")) {
							if (logger != null && logger.isLoggable(Level.ALL))
								logger.info("manageManualAuth(): forcing before authorization OK");
							return (1);
						}
					}
				} else {
					// Any other non-null answer quits.
					return (-1);
				}
			}
		}
	}

	/**
	 * Manage the confirmation of a reversal.<br>
	 * 
	 * @param context Payment context
	 * @return 1 reversal confirmed
	 * @return 0 reversal not confirmed or timeout
	 */
	private int confirmReversal(PaymentTransaction context) {
		String dialog;
		String footer = "";
		String d_card, d_track1_label;
		// The card label is added only when cb55Flag is set, with preferredName taking priority
		// over label.
		if (nepwebClient.listener.cb55Flag) {
			d_track1_label = context.preferredName;
			if (d_track1_label == null || d_track1_label.isEmpty()) {
				d_track1_label = context.label;
			}
			if (d_track1_label != null && !d_track1_label.isEmpty()) {
				footer += d_track1_label;
				footer += '\n';
			}
		}
		footer += "ANNULATION ?";
		footer += '\n';
		try {
			if (context.terminalRiskManagementResponse != null) {
				XPDEResponse xpdeResponse;
				ResponseBody responseBody;
				TransactionData transactionData;
				Customer customer;
				MeanOfPayment meanOfPayment;

				xpdeResponse = context.terminalRiskManagementResponse;
				responseBody = xpdeResponse.responseBody;
				// A null field or empty list on this path throws. The catch below logs it, and the
				// question is still shown with the footer built so far.
				transactionData = responseBody.transactionDataList.get(0);
				customer = transactionData.customer;
				meanOfPayment = customer.meanOfPaymentList.get(0);
				d_card = meanOfPayment.maskedAccountIdentifier;
				if (d_card != null && d_card.length() > 4) {
					if (nepwebClient.listener.cb55Flag) {
						StringBuilder sb = new StringBuilder(d_card.substring(d_card.length() - 4));
						while (sb.length() < d_card.length()) {
							sb.insert(0, '#');
						}
						footer += sb.toString();
					} else {
						footer += d_card;
					}
				}
				footer += '\n';
				footer += context.amountAlpha + " " + context.currencyAlpha;
				footer += '\n';
			}
		} catch (Exception e) {
			if (logger != null && logger.isLoggable(Level.SEVERE))
				logger.severe("reversalConfirmation(): " + e);
		}

		String[] buttons = { "OUI", "NON" };
		UIRequest ui = new UIRequest(ActionType.QUESTION, footer, 30000, !nepwebClient.listener.isAuthOnTerminalSupported(cardType), buttons, MessageCode.REVERSAL_QUESTION);
		dialog = uiCallback.postUIRequest(ui);
		if (dialog == null || dialog.isEmpty()) {
			if (logger != null && logger.isLoggable(Level.WARNING))
				logger.warning("reversalConfirmation() Timeout");
			return 0;
		}
		// Confirmation needs an exact, case-sensitive "OUI"; anything else counts as no.
		if (!dialog.contentEquals(buttons[0])) {
			if (logger != null && logger.isLoggable(Level.WARNING))
				logger.warning("reversalConfirmation() Reversal not confirmed");
			return 0;
		}
		if (logger != null && logger.isLoggable(Level.INFO))
			logger.info("reversalConfirmation() Reversal confirmed");

		return 1;
	}

	/**
	 * Deal with the network referral.<br>
	 * 
	 * @param context Payment context
	 * @return 1 referral number entered
	 * @return 0 referral refused or not applicable
	 * @return -1 to quit
	 */
	private int dealReferral2(PaymentTransaction context) {
		ByteBitSet extendedTVR;
		String dialog;
		String msg;
		UIRequest ui;

		String maskPan;
		String expirationDate;

		extendedTVR = context.getRiskFlags();
		if (extendedTVR == null) {
			if (BufferingLogger.instance.isLoggable(Level.SEVERE))
				BufferingLogger.instance.severe("dealReferral()...");
			return (-1);
		}

		// The question text depends on which flag led here. With neither flag set nothing is shown
		// and no flag changes.
		if (extendedTVR.isFlagSet(TransactionDecision.AUTHORIZATION_REFERRAL)) {
			msg = "APPEL PHONIE ?";
		} else if (extendedTVR.isFlagSet(TransactionDecision.AUTHORIZATION_INCIDENT)) {
			msg = "Phonie\n(autorisation) ?";
		} else {
			return (0);
		}
		String[] c_buttons = { "OUI", "NON" };
		ui = new UIRequest(ActionType.QUESTION, msg, 600000, true, c_buttons, MessageCode.REFERRAL_QUESTION);
		// Only null or an exact "NON" abandons; any other answer, even an empty one, goes on to
		// number entry.
		if ((dialog = uiCallback.postUIRequest(ui)) == null || dialog.contentEquals(c_buttons[1])) {
			// display error message "ABANDON"
			if (BufferingLogger.instance.isLoggable(Level.INFO))
				BufferingLogger.instance.info("dealReferral() The answer is timeout or no");
			ui = new UIRequest(ActionType.MESSAGE, "ABANDON");
			uiCallback.postUIRequest(ui);
			HexCodec.sleep(2000);
			// display wait message "PATIENTEZ"
			ui = new UIRequest(ActionType.MESSAGE, "PATIENTEZ", MessageCode.PLEASE_WAIT);
			uiCallback.postUIRequest(ui);
			// manage call referral refused
			extendedTVR.setFlag(TransactionDecision.REFERRAL_REFUSED);
			return (0);
		}

		if ((msg = context.issuerAuthData) != null) {
			msg += '\n';
		} else {
			msg = "";
		}
		if ((maskPan = context.maskedAccountIdentifier) != null && maskPan.length() > 4) {
			if (nepwebClient.listener.cb55Flag) {
				// With cb55Flag set only the last four characters stay visible and the rest become
				// '#' at the same length: a 16-character value gives twelve '#' then its last
				// four.
				StringBuilder sb = new StringBuilder(maskPan.substring(maskPan.length() - 4));
				while (sb.length() < maskPan.length()) {
					sb.insert(0, '#');
				}
				sb.append('\n');
				msg = msg + sb.toString();
			} else {
				msg += maskPan;
				msg += '\n';
			}
		}
		// Takes characters 5-6, then '/', then characters 2-3, so a value shaped "YYYY-MM-DD"
		// shows as "MM/YY".
		if ((expirationDate = context.expirationDate) != null && expirationDate.length() >= 10) {
			msg += expirationDate.substring(5, 7) + '/' + expirationDate.substring(2, 4);
			msg += '\n';
		}
		msg = msg + "NUM AUTO ?";

		while (true) {
			String[] e_buttons = { "Valider", "Annuler" };
			ui = new UIRequest(ActionType.KEYS_ENTRY, msg, 600000, false, e_buttons, MessageCode.REFERRAL_NUMBER);
			// A null or empty answer leaves the loop, and the referral is marked refused below.
			if ((dialog = uiCallback.postUIRequest(ui)) == null || dialog.isEmpty()) {
				break;
			}
			// The answer is read as "button;code". String.split drops trailing empty strings, so
			// "Valider;" yields one element and an empty code, which then fails the length check.
			String[] refResponse = dialog.split(";");
			// Only the exact "Valider" label goes on; any other button ends the referral as
			// refused.
			if (!refResponse[0].contentEquals(e_buttons[0])) {
				if (BufferingLogger.instance.isLoggable(Level.INFO))
					BufferingLogger.instance.info("dealReferral() The keys entry was aborted");
				extendedTVR.setFlag(TransactionDecision.REFERRAL_REFUSED);
				return (0);
			}

			String refrerralCode = "";
			if (refResponse.length > 1) {
				refrerralCode = refResponse[1];
			}
			// A code of 4 to 6 characters is accepted and right-padded with spaces to 6, so "1234"
			// is stored as "1234  ". Shorter or longer input shows "Numéro invalide" for two
			// seconds and asks again.
			if (refrerralCode.length() <= 6 && refrerralCode.length() >= 4) {
				while (refrerralCode.length() < 6) {
					refrerralCode += ' ';
				}
				extendedTVR.setFlag(TransactionDecision.REFERRAL_DONE);
				// The padded code is stored in context.cryptogram together with the REFERRAL_DONE
				// flag.
				context.cryptogram = refrerralCode;

				// display wait message "PATIENTEZ"
				ui = new UIRequest(ActionType.MESSAGE, "PATIENTEZ", MessageCode.PLEASE_WAIT);
				uiCallback.postUIRequest(ui);
				return (1);
			}
			ui = new UIRequest(ActionType.MESSAGE, "Numéro invalide");
			uiCallback.postUIRequest(ui);
			HexCodec.sleep(2000);
		}

		// manage keys entry referral refused
		if (BufferingLogger.instance.isLoggable(Level.INFO))
			BufferingLogger.instance.info("dealReferral() The answer is timeout or nothing");
		extendedTVR.setFlag(TransactionDecision.REFERRAL_REFUSED);
		return (0);
	}

	/**
	 * Returns 1 when any input is missing, either byte array is not exactly 5 bytes, a TVR bit
	 * overlaps the issuer application data byte at the same index, or a risk flag is also set in
	 * the issuer script tags. Returns 0 only when none of these hold.
	 */
	private static int checkCardTvrMask(PaymentTransaction context) {
		byte[] cardTvr;
		byte[] cardIad;
		ByteBitSet extendedTVR;
		ByteBitSet tagsScript;

		if ((cardTvr = context.tvr) == null || cardTvr.length != 5) {
			return 1;
		}
		if ((cardIad = context.issuerApplicationData) == null || cardIad.length != 5) {
			return 1;
		}
		if ((extendedTVR = context.getRiskFlags()) == null) {
			return 1;
		}
		tagsScript = context.issuerScriptTags;
		if (tagsScript == null) {
			return 1;
		}

		for (int i = 0; i < 5; i++) {
			if ((cardTvr[i] & cardIad[i]) != 0) {
				return 1;
			}
		}

		for (TransactionDecision flag : extendedTVR) {
			if (tagsScript.isFlagSet(flag)) {
				return (1);
			}
		}
		return 0;
	}
}
