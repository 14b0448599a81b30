/*
 * Builds and posts screen requests through a UICallback: MESSAGE requests that can block the
 * calling thread for a delay, and QUESTION requests that offer a validate button. The base text
 * passed in is fixed wording; for languages other than French, the message helpers append lines
 * translated from TerminalMessage. The transaction-type helpers pick the wording, message code and
 * delay for approvals and declines, then route through postMessage or showDualMessage.
 */
package com.sylavex;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.client.model.TransactionType;

import java.util.Locale;
import java.util.logging.Level;

public final class UiHelper {
	private static String validLabel;
	private static String cancelLabel;
	/**
	 * Fixed one-button and two-button arrays used whatever the language; validateButtons builds a
	 * translated array instead.
	 */
	public static final String[] validButtons;
	public static final String[] validCancelButtons;
	
	static {
		validLabel = "VALIDER";
		cancelLabel = "ANNULER";
		validButtons = new String[] { "VALIDER" };
		validCancelButtons = new String[] { "VALIDER", "ANNULER" };
	}
	
	/**
	 * Lower-cases the code with the default locale, then maps six two-letter codes. Any other
	 * code, including an empty one, is logged at SEVERE and treated as French; a null code throws
	 * NullPointerException from toLowerCase.
	 */
	private static int languageToIndex(final String languageCode) {
		switch (languageCode.toLowerCase(Locale.getDefault())) {
			case "de": {
				return LanguageSet.GERMAN;
			}
			case "en": {
				return LanguageSet.ENGLISH;
			}
			case "es": {
				return LanguageSet.SPANISH;
			}
			case "fr": {
				return LanguageSet.FRENCH;
			}
			case "it": {
				return LanguageSet.ITALIAN;
			}
			case "nl": {
				return LanguageSet.DUTCH;
			}
			default: {
				// The isLoggable check skips building the concatenated message when SEVERE is
				// disabled.
				if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
					BufferingLogger.instance.severe("languageCode(): unknown language -> let's use French :" + languageCode);
				}
				return LanguageSet.FRENCH;
			}
		}
	}
	
	private static String validateLabel(final int language) {
		return TerminalMessage.VALIDATE.translate(language);
	}
	
	public static String[] validateButtons(final int language) {
		return new String[] { TerminalMessage.VALIDATE.translate(language) };
	}
	
	private static String cancelLabelFor(final int language) {
		return TerminalMessage.CANCEL.translate(language);
	}
	
	private static String[] validateAndCancelButtons(final int language) {
		return new String[] { TerminalMessage.VALIDATE.translate(language), TerminalMessage.CANCEL.translate(language) };
	}
	
	/**
	 * Passes a zero delay, so postMessage posts and returns at once.
	 */
	private static int showMessage(final UICallback uiCallback, final String text, final TerminalMessage terminalMessage, final int language) {
		return postMessage(uiCallback, text, terminalMessage, language, 0, MessageCode.UNKNOWN);
	}
	
	/**
	 * When delayMs is positive the calling thread sleeps that long after posting.
	 */
	public static int showMessageWithDelay(final UICallback uiCallback, final String text, final TerminalMessage terminalMessage, final int language, final int delayMs) {
		return postMessage(uiCallback, text, terminalMessage, language, delayMs, MessageCode.UNKNOWN);
	}
	
	// Appends the translated line unless the language is French, then waits for the delay.
	private static int postMessage(final UICallback uiCallback, final String text, final TerminalMessage terminalMessage, final int language, final int delayMs, final MessageCode messageCode) {
		// For example, a non-French language turns text into two lines: the text, then
		// terminalMessage translated; French keeps the single line.
		String fullText = text;
		if (language != LanguageSet.FRENCH) {
			fullText = fullText + "\n" + terminalMessage.translate(language);
		}
		// delayMs goes both into the request and into the sleep below, so the caller waits as long
		// as the message is shown; returns 1 in every case.
		uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, fullText, delayMs, false, null, messageCode));
		if (delayMs > 0) {
			HexCodec.sleep(delayMs);
		}
		return 1;
	}
	
	/**
	 * Appends both translations for non-French languages, and always uses a fixed 2000 ms, both in
	 * the request and in the sleep.
	 */
	private static int showDualMessage(final UICallback uiCallback, final String text, final TerminalMessage terminalMessage, final TerminalMessage terminalMessage2, final int language, final int delayMs, final MessageCode messageCode) {
		String fullText = text;
		if (language != LanguageSet.FRENCH) {
			fullText = fullText + "\n" + terminalMessage.translate(language) + "\n" + terminalMessage2.translate(language);
		}
		uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, fullText, 2000L, false, null, messageCode));
		HexCodec.sleep(2000);
		return 1;
	}
	
	private static int showSimpleMessage(final UICallback uiCallback, final String text) {
		uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, text));
		return 1;
	}
	
	/**
	 * Posts with the request's default settings and returns immediately.
	 */
	private static int showMessageNoWait(final UICallback uiCallback, final String text, final int delayMs) {
		uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, text));
		return 1;
	}
	
	/**
	 * A null messageCode selects the constructor without a code. The caller sleeps only when
	 * delayMs is positive, so 0 or a negative value returns at once.
	 */
	public static int showMessageWithCode(final UICallback uiCallback, final String text, final int delayMs, final MessageCode messageCode) {
		if (messageCode == null) {
			uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, text));
		}
		else {
			uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, text, messageCode));
		}
		if (delayMs > 0) {
			HexCodec.sleep(delayMs);
		}
		return 1;
	}
	
	/**
	 * Posts only the translated message, without fixed base text, with no delay and no code.
	 */
	private static void showBankMessage(final UICallback uiCallback, final TerminalMessage terminalMessage, final int language) {
		displayMessage(uiCallback, terminalMessage.translate(language), 0, null);
	}
	
	private static void showBankMessageTimed(final UICallback uiCallback, final TerminalMessage terminalMessage, final int language, final int delayMs) {
		displayMessage(uiCallback, terminalMessage.translate(language), 0, null);
	}
	
	/**
	 * Delegates to showMessageWithCode and discards its return value.
	 */
	public static void displayMessage(final UICallback uiCallback, final String text, final int delayMs, final MessageCode messageCode) {
		showMessageWithCode(uiCallback, text, delayMs, messageCode);
	}
	
	/**
	 * Fixed text with the one-button array, passing 30000 where other helpers pass their delay or
	 * timeout.
	 */
	public static void showTypeDeclined(final UICallback uiCallback) {
		uiCallback.postUIRequest(new UIRequest(ActionType.QUESTION, "TYPE TRANS REFUS", 30000L, false, UiHelper.validButtons, MessageCode.TRANSACTION_TYPE_DECLINED));
	}
	
	/**
	 * The transaction's defaultLanguage is used both to translate the message and to label the
	 * button.
	 */
	private static void showResultMessage(final UICallback uiCallback, final TerminalMessage terminalMessage, final PaymentTransaction paymentTransaction, final int timeoutMs, final MessageCode messageCode) {
		askQuestion(uiCallback, terminalMessage.translate(paymentTransaction.defaultLanguage), paymentTransaction.defaultLanguage, timeoutMs, messageCode);
	}
	
	private static void showResultMessageDual(final UICallback uiCallback, final TerminalMessage terminalMessage, final TerminalMessage terminalMessage2, final PaymentTransaction paymentTransaction, final int timeoutMs, final MessageCode messageCode) {
		askQuestion(uiCallback, terminalMessage.translate(paymentTransaction.defaultLanguage), paymentTransaction.defaultLanguage, timeoutMs, messageCode);
	}
	
	/**
	 * Button labels follow language, unlike askQuestionWithStatus, which uses the fixed
	 * validButtons.
	 */
	public static void askQuestion(final UICallback uiCallback, final String text, final int language, final int timeoutMs, final MessageCode messageCode) {
		uiCallback.postUIRequest(new UIRequest(ActionType.QUESTION, text, timeoutMs, false, validateButtons(language), messageCode));
	}
	
	public static void askQuestionWithStatus(final UICallback uiCallback, final String text, final TerminalMessage terminalMessage, final int language, final int timeoutMs, final MessageCode messageCode) {
		String fullText = text;
		// A null terminalMessage, language 0 or French leaves the text unchanged; only other
		// languages get the translated line.
		if (terminalMessage != null && language != 0 && language != LanguageSet.FRENCH) {
			fullText = fullText + "\n" + terminalMessage.translate(language);
		}
		uiCallback.postUIRequest(new UIRequest(ActionType.QUESTION, fullText, timeoutMs, false, UiHelper.validButtons, messageCode));
	}
	
	public static void showDeclinedForType(final UICallback uiCallback, final int language, final TransactionType transactionType) {
		String text = null;
		TerminalMessage terminalMessage = null;
		MessageCode messageCode = null;
		// Credit and void types, including their VAD variants, get their own wording. Every other
		// type is reported as a payment decline, and a null type throws NullPointerException from
		// the switch.
		switch (transactionType) {
			case CREDIT:
			case CREDIT_VAD:
			case VAD_CREDIT: {
				text = "CREDIT REFUSE";
				terminalMessage = TerminalMessage.REFUND_DENIED;
				messageCode = MessageCode.CREDIT_DECLINED;
				break;
			}
			case VOID:
			case VOID_VAD:
			case VAD_VOID: {
				text = "ANNUL REFUSEE";
				terminalMessage = TerminalMessage.CANCEL_DENIED;
				messageCode = MessageCode.REVERSAL_DECLINED;
				break;
			}
			default: {
				text = "PAIEMENT REFUSE";
				terminalMessage = TerminalMessage.PAYMENT_DECLINED;
				messageCode = MessageCode.PAYMENT_DECLINED;
				break;
			}
		}
		// Blocks the caller for 1000 ms after posting.
		postMessage(uiCallback, text, terminalMessage, language, 1000, messageCode);
	}
	
	/**
	 * reportAsPayment replaces credit and void wording with the payment approval text;
	 * withSignature is read only for the remaining types.
	 */
	public static void showAcceptedForType(final UICallback uiCallback, final int language, final TransactionType transactionType, final boolean withSignature, final boolean reportAsPayment) {
		switch (transactionType) {
			case CREDIT:
			case CREDIT_VAD:
			case VAD_CREDIT: {
				if (reportAsPayment) {
					postMessage(uiCallback, "PAIEMENT ACCEPTE", TerminalMessage.PAYMENT_APPROVED, language, 500, MessageCode.PAYMENT_ACCEPTED);
					return;
				}
				// Credit and void approvals report the same PAYMENT_ACCEPTED code as payments;
				// only the text and translation differ.
				postMessage(uiCallback, "CREDIT ACCEPTE", TerminalMessage.REFUND_APPROVED, language, 500, MessageCode.PAYMENT_ACCEPTED);
				return;
			}
			case VOID:
			case VOID_VAD:
			case VAD_VOID: {
				if (reportAsPayment) {
					postMessage(uiCallback, "PAIEMENT ACCEPTE", TerminalMessage.PAYMENT_APPROVED, language, 500, MessageCode.PAYMENT_ACCEPTED);
					return;
				}
				postMessage(uiCallback, "ANNULATION ACCEPTEE", TerminalMessage.CANCEL_APPROVED, language, 500, MessageCode.PAYMENT_ACCEPTED);
				return;
			}
			default: {
				if (withSignature) {
					// The signature path goes through showDualMessage, whose fixed 2000 ms wait
					// replaces the usual 500 ms.
					showDualMessage(uiCallback, "PAIEMENT ACCEPTE\nSIGNATURE", TerminalMessage.PAYMENT_APPROVED, TerminalMessage.SIGNATURE, language, 2000, MessageCode.PAYMENT_ACCEPTED_WITH_SIGNATURE);
					return;
				}
				postMessage(uiCallback, "PAIEMENT ACCEPTE", TerminalMessage.PAYMENT_APPROVED, language, 500, MessageCode.PAYMENT_ACCEPTED);
				return;
			}
		}
	}
}
