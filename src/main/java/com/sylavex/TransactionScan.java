/*
 * Runs a payment whose card reference is scanned or typed in through the UI callback instead of
 * being read from a card. startFlow calls the steps in a fixed order: initTransaction obtains the
 * reference, openTransactionAndTrm sends the open request and checks its risk flags, authorize
 * runs unless the open step already ran it, and complete sends the closing request. The steps
 * share the transaction object's result code, global status and risk flags, plus the
 * authorizedOnOpen field. Most steps return 1 to go on, 0 for a decline that still needs
 * completion, and a negative value for an error that ends the flow.
 */
package com.sylavex;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.nepsa.xml.simplexml.xpde.EntryModeEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import java.util.HashSet;
import java.util.logging.Level;

/**
 * The constructor's entry-mode rule means initTransaction only ever starts with either the scanned
 * or the keyed mode, unless something changes the field in between.
 */
public final class TransactionScan extends AbstractTransaction {
    /**
     * Set only by openTransactionAndTrm just before it calls authorize itself. startFlow reads it
     * so the authorization is not sent a second time.
     */
    private boolean authorizedOnOpen = false;
    public TransactionScan(UICallback callback, PaymentTransaction transaction, DeviceInfo deviceInfo, NepWebClient client, DeviceSession session) {
        super(callback, transaction, deviceInfo, client, null);
        
        // Any entry mode other than scanned or keyed becomes scanned. This ensures initTransaction
        // shows one of its two prompts instead of falling through to its final -1.
        if ((transaction.entryMode != EntryModeEnumeration.ENTRY_MODE_SCANNED) && (transaction.entryMode != EntryModeEnumeration.ENTRY_MODE_KEYED)) {
        	transaction.entryMode = EntryModeEnumeration.ENTRY_MODE_SCANNED;
        }
        
        UiHelper.showMessageWithDelay(callback, "PATIENTEZ", TerminalMessage.PLEASE_WAIT, transaction.getLanguageCode(), 0);
    }

    @Override
    public final void abort() {
    	
    }
    
    /**
     * No card is read in this flow, so there is no card text to show on either line.
     */
    @Override
    public final String getCardLine1() {
        return "";
    }

    @Override
    public final String getCardLine2() {
        return "";
    }
    
    
    /**
     * Returns 1 when every step succeeds, otherwise the negative value of the step that failed.
     * Each failure path first sets the global status to ERROR and the result code to 1. A decline
     * from the open step still returns 1, and its outcome is carried by the result code.
     */
    public final int startFlow() {
		// initTransaction only returns 1 or -1, so any other value here means no reference was
		// obtained. The open request is never sent in that case.
		if (initTransaction() != 1) {
			transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());
			transaction.setResultCode(1);
			return -1;            	
		}
		UiHelper.showMessageWithDelay(callback, "PATIENTEZ", TerminalMessage.PLEASE_WAIT, transaction.getLanguageCode(), 0);

		
		//Open the transaction
		int res = openTransactionAndTrm();
		// A negative result stops the flow at once, with no completion. A zero is a decline from
		// the open step: it skips authorize below but still reaches complete, so the
		// server also receives the close of a refused transaction.
		if (res < 0) {
			transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());
			transaction.setResultCode(1);
			return res;            	
		}
		
		//Authorization				
		if ((res > 0) && !authorizedOnOpen && ((res = authorize()) < 0 )) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.SEVERE))
				BufferingLogger.instance.severe(" startFlow() AUTHORIZATION FAILED or ABORTED");
			transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());
			transaction.setResultCode(1);
			return res;
		}
			
		//Close the transaction
		if ((res = complete()) < 0 ) {
			transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());
			transaction.setResultCode(1);
			return res;
		}

		return 1;
	}
	
	/**
	 * Returns 1 when acquirerReference already holds a value or a prompt supplies one, and -1 in
	 * every other case. A prompt reply is split on ';'. The first field must be VALIDER and the
	 * second is the reference. For example, "VALIDER;AB12" stores "AB12". Java's split drops
	 * trailing empty strings, so "VALIDER;" yields one field and counts as no value.
	 */
	@Override
	public final int initTransaction() {
		BufferingLogger.instance.info("TransactionSCAN initTransaction()");
		// A reference that is already present skips both prompts. The entry mode is still
		// normalised, because later requests are built from this transaction.
		if ((transaction.acquirerReference != null) && (!transaction.acquirerReference.isEmpty())) {
			BufferingLogger.instance.info("TransactionSCAN initTransaction() already scanned");
			if ((transaction.entryMode != EntryModeEnumeration.ENTRY_MODE_SCANNED) && (transaction.entryMode != EntryModeEnumeration.ENTRY_MODE_KEYED)) {
				transaction.entryMode = EntryModeEnumeration.ENTRY_MODE_SCANNED;
			}
			return 1;
		}
		if (transaction.entryMode == EntryModeEnumeration.ENTRY_MODE_SCANNED) {
			// The scanned and keyed prompts are built with the same arguments. Only this property
			// set differs.
			HashSet<String> properties = new HashSet<String>();
			properties.add("SCAN");
			UIRequest uIRequest = new UIRequest(ActionType.KEYS_ENTRY,
					"Identifiant / Code",
					90000L,
					false,
					UiHelper.validCancelButtons,
					16, 
					32, 
					MessageCode.UNKNOWN);
			uIRequest.setProperties(properties);

			String callbackResult = callback.postUIRequest(uIRequest);
			// A null reply, or a first field other than VALIDER (cancel, timeout), ends the step
			// with -1.
			if ((callbackResult==null) || (! callbackResult.split(";")[0].contentEquals("VALIDER")))
				return -1;

			// In scanned mode a VALIDER reply without a value is not retried. Control falls past
			// the keyed block, which the scanned mode does not enter, and the method returns -1.
			if (callbackResult.split(";").length > 1) {
				transaction.acquirerReference = callbackResult.split(";")[1];
				return 1;
			}
		}

		if (transaction.entryMode == EntryModeEnumeration.ENTRY_MODE_KEYED) {
			HashSet<String> properties = new HashSet<String>();
			properties.add("AlphaNum");
			UIRequest uIRequest = new UIRequest(ActionType.KEYS_ENTRY,
					"Identifiant / Code",
					90000L,
					false,
					UiHelper.validCancelButtons,
					16, 
					32, 
					MessageCode.UNKNOWN);
			uIRequest.setProperties(properties);
			
			// A VALIDER reply without a value shows "PAN INVALIDE" and prompts again. Trace:
			// retriesLeft goes 3 → 2 → 1, and on the third empty reply the check 1 <= 1 returns
			// -1. This allows at most three empty replies.
			int retriesLeft = 3;
			String callbackResult = null;
			
			// The loop ends as soon as a reply is null or its first field is not VALIDER. It then
			// returns -1 after the loop.
			while ((callbackResult = callback.postUIRequest(uIRequest)) != null 
            		&& (callbackResult.split(";")[0].equals("VALIDER"))) {
            	if (callbackResult.split(";").length > 1) {
            		transaction.acquirerReference = callbackResult.split(";")[1];
            		return 1;
            	}
            	
                // The answer to this notice is not read. It only pauses the flow before the next
                // prompt.
                UIRequest invalidRequest = new UIRequest(ActionType.QUESTION,
                        "PAN INVALIDE",
                        60000L,
                        false,
                        UiHelper.validButtons,
                        MessageCode.UNKNOWN);
                callback.postUIRequest(invalidRequest);                
                
                if (retriesLeft <= 1)
                    return -1;                                    
                retriesLeft--;
            }
            return -1;
		}

		return -1;
	}

	
	/**
	 * Returns the analysis result: 1 to proceed, 0 for a decline, -1 for an error. For TYPE_C or
	 * TYPE_D payments it instead returns the result of an inline authorize. Any exception,
	 * including one from the web call, is logged and turns into -1, which makes startFlow stop
	 * without sending a completion.
	 */
	private int openTransactionAndTrm() {
		try {
			XPDEResponse response = null;
			response = callWebMethod(XpdeRequestBuilder.createTransactionRequest (webClient.listener, transaction));
			int res = -1;
			// The same response is stored as both the open response and the terminal risk
			// management response. The status logged next and the flags checked by
			// analyseOpenTransactionResponse are read from transaction after this point.
			transaction.setOpenTransactionResponse(response);
			transaction.setTerminalRiskManagementResponse(response);

			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.INFO))
				BufferingLogger.instance.info("Server transaction global status: " + transaction.getGlobalStatus());
			
			res = analyseOpenTransactionResponse();
			// Every non-1 outcome, both decline and error, clears the online PIN requirement and
			// marks the result code as refused before returning.
			if (res != 1) {
				transaction.clearOnlinePinRequired(false);
				transaction.setResultCode(1);
				return res;
			}
			
			// For TYPE_C and TYPE_D payments not already marked refused, authorize()
			// runs here, and its result replaces the 1 this method would otherwise
			// return.
			if (((transaction.getPaymentType() == PaymentTypes.TYPE_C) || (transaction.getPaymentType() == PaymentTypes.TYPE_D)) && 
				(transaction.getResultCode() != 1)) {
				// Set before the call, so that startFlow skips its own authorize whatever this
				// call returns. A negative return still stops startFlow through its res < 0 check.
				authorizedOnOpen = true;
				return authorize();
			}
			
			return 1;
		} catch (Exception e) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.SEVERE))
				BufferingLogger.instance.severe("openTransactionAndTRM() " + e);
			return -1;
		} 
	}
	
	
	
	/**
	 * Checks the risk flags in a fixed order, and the first flag found decides the outcome.
	 * Missing data returns -1, a decline returns 0, and 1 lets the flow go on. Most declines show
	 * a screen or question first. AMOUNT_TOO_HIGH, AMOUNT_TOO_LOW, WRONG_ENTRY_MODE and the two
	 * extended-result cases return 0 with no screen.
	 */
	private int analyseOpenTransactionResponse() {
		if (transaction == null) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.SEVERE))
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() ...");
			UiHelper.showMessageWithDelay(callback, "INCID TECHNIQUE", TerminalMessage.PROCESSING_ERROR, ErrorCode.GENERIC, 2000);
			return -1;
		} 
		
		// Without the flag set no decision can be made, so this is treated as a technical error
		// rather than a decline.
		ByteBitSet extendedTvr = transaction.getRiskFlags();
		if (extendedTvr == null) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.SEVERE))
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse(): no extendedTVR");
			UiHelper.showMessageWithDelay(callback, "INCID TECHNIQUE", TerminalMessage.PROCESSING_ERROR, ErrorCode.GENERIC, 2000);
			return -1;
		}
		
		if (extendedTvr.isFlagSet(TransactionDecision.TRANSACTION_NOT_ALLOWED)) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.WARNING))
				BufferingLogger.instance.warning("analyseOpenTransactionAndTRMResponse(): TRANSACTION_NOT_ALLOWED");
			UiHelper.showTypeDeclined(callback);
			return 0;
		}
		
		if (extendedTvr.isFlagSet(TransactionDecision.AMOUNT_TOO_HIGH)) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.WARNING))
				BufferingLogger.instance.warning("analyseOpenTransactionAndTRMResponse(): AMOUNT_TOO_HIGH");
			return 0;
		}
		
		if (extendedTvr.isFlagSet(TransactionDecision.AMOUNT_TOO_LOW)) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.WARNING))
				BufferingLogger.instance.warning("analyseOpenTransactionAndTRMResponse(): AMOUNT_TOO_LOW");
			return 0;
		}
		
		if (extendedTvr.isFlagSet(TransactionDecision.UNKNOWN_CURRENCY)) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.ALL))
				BufferingLogger.instance.info("analyseOpenTransactionAndTRMResponse(): UNKNOWN_CURRENCY 1658");
			UIRequest uiRequest = new UIRequest(
					ActionType.QUESTION,
					"MONNAIE REFUSEE",
					30000L,
					false,
					UiHelper.validButtons,
    				MessageCode.CURRENCY_DECLINED);
    		callback.postUIRequest(uiRequest);
			return 0;
		}

		if (extendedTvr.isFlagSet(TransactionDecision.PAN_LENGTH_INVALID)) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.ALL))
				BufferingLogger.instance.severe("analyzeTerminalRiskManagementResponse(): PAN_LENGTH_INVALID");
			UIRequest uiRequest = new UIRequest(
							ActionType.QUESTION, 
							"CARTE INVALIDE", 
							30000L, 
							false, 
							UiHelper.validButtons,
                            MessageCode.INVALID_CARD);
			callback.postUIRequest(uiRequest);
			
			return 0;
		}

		if (extendedTvr.isFlagSet(TransactionDecision.LUHN_KEY_INVALID)) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.ALL))
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse(): LUHN_KEY_INVALID");
			UIRequest uiRequest = new UIRequest(ActionType.QUESTION, "CARTE INVALIDE", 30000L, false, UiHelper.validButtons,
                    MessageCode.INVALID_CARD);
			callback.postUIRequest(uiRequest);
			
			return 0;
		}
		
		if (extendedTvr.isFlagSet(TransactionDecision.UNKNOWN_SERVICE_CODE)) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.ALL))
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() UNKNOWN_SERVICE_CODE");
			UIRequest askPermDialog = new UIRequest(
					ActionType.QUESTION,
					"CARTE INVALIDE",
					30000L,
					false,
					UiHelper.validButtons,
                    MessageCode.INVALID_CARD);
			callback.postUIRequest(askPermDialog);
			return 0;				
		}

		if (extendedTvr.isFlagSet(TransactionDecision.TRANSACTION_NOT_FOUND)) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.SEVERE))
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse(): TRANSACTION_NOT_FOUND");
			// Records the code in the transaction's extended results without showing anything. The
			// next branch does the same with its own code.
			transaction.addExtendedResult(27);


			return 0;

		}
		
		if (extendedTvr.isFlagSet(TransactionDecision.ALREADY_VOIDED)) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.SEVERE))
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse(): ALREADY_VOIDED");
			transaction.addExtendedResult(28);

			return 0;

		}


		// TEST_CARD is the one flag that only informs. After the notice, checking continues with
		// the next flag instead of returning.
		if (extendedTvr.isFlagSet(TransactionDecision.TEST_CARD)) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.WARNING))
				BufferingLogger.instance.warning("analyseOpenTransactionAndTRMResponse(): Test card");
			UIRequest askPermDialog = new UIRequest(
					ActionType.QUESTION,
					"CARTE DE TEST",
					30000L,
					false,
					UiHelper.validButtons,
                    MessageCode.TEST_CARD);
			callback.postUIRequest(askPermDialog);

		} 
		
		if (extendedTvr.isFlagSet(TransactionDecision.BIN_FORBIDDEN) || extendedTvr.isFlagSet(TransactionDecision.CARD_FORBIDDEN)) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.ALL))
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() BIN_FORBIDDEN or CARD_FORBIDDEN");
			UiHelper.askQuestionWithStatus(callback, "CARTE INTERDITE", TerminalMessage.CARD_DENIED, transaction.getLanguageCode(), 30000,
                    MessageCode.FORBIDDEN_CARD);
			return 0;
		}

		if (extendedTvr.isFlagSet(TransactionDecision.BIN_REFUSED) || extendedTvr.isFlagSet(TransactionDecision.CARD_REFUSED)) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.ALL))
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() BIN_REFUSED or CARD_REFUSED");
			UiHelper.askQuestionWithStatus(callback, "CARTE REFUSEE", TerminalMessage.CARD_DENIED, transaction.getLanguageCode(), 30000,
                    MessageCode.REFUSED_CARD);
			return 0;
		}

		if (extendedTvr.isFlagSet(TransactionDecision.CARD_EXPIRED)) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.SEVERE))
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() CARD_EXPIRED");
			UiHelper.askQuestionWithStatus(callback, "CARTE PERIMEE", TerminalMessage.CARD_EXPIRED, transaction.getLanguageCode(), 30000,
                    MessageCode.EXPIRED_CARD);
			return 0;
		}

		if (extendedTvr.isFlagSet(TransactionDecision.CARD_NOT_YET_VALID)) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.ALL))
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() CARD_NOT_YET_VALID");
			UiHelper.askQuestionWithStatus(callback, "CARTE INVALIDE", TerminalMessage.CARD_NOT_ACCEPTED, transaction.getLanguageCode(), 30000,
                    MessageCode.UNKNOWN);
			return 0;
		}

		if (extendedTvr.isFlagSet(TransactionDecision.WRONG_ENTRY_MODE)) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.ALL))
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() WRONG_ENTRY_MODE");
			return 0;			
		}

		// The server status is checked only after all card-level flags, so a card problem shows
		// its own screen first. Anything other than SUCCESS, null included, is a refusal with
		// result code 1.
		if ((transaction.getGlobalStatus() == null) || (! transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue()))) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.SEVERE))
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse(): Server refused");
			transaction.setResultCode(1);

			return 0;
		}
		

		// The duplicate question is only reached when the server status is SUCCESS. A VALIDER
		// answer (any case) clears the flag and lets the flow go on. Any other answer, or a null
		// or empty one, returns -1, which ends startFlow without a completion.
		if (extendedTvr.isFlagSet(TransactionDecision.DUPLICATE_TRS)) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.ALL))
				BufferingLogger.instance.severe("analyseOpenTransactionAndTRMResponse() DUPLICATE_TRS");
				
				UIRequest uIRequest = new UIRequest(
						ActionType.QUESTION,
						"Transaction en double, souhaitez vous poursuivre ?", 
						30000L,
						false,
						UiHelper.validCancelButtons,
	    				MessageCode.DUPLICATE_TRANSACTION);
				
				String callbackResult = callback.postUIRequest(uIRequest);

				if ((callbackResult != null) && !callbackResult.isEmpty()) {
					if (BufferingLogger.instance.isLoggable(java.util.logging.Level.ALL))
						BufferingLogger.instance.info("Continue on duplicate transaction: " + callbackResult);
						if (callbackResult.equalsIgnoreCase("VALIDER")) {
							extendedTvr.clearFlag(TransactionDecision.DUPLICATE_TRS);
						} else {
							return -1;
						}
				} else {
					return -1;
				}
		}		
		
		return 1;
	} 


	
	
	/**
	 * Returns -1 only on an exception. A refused authorization still returns 1; the outcome is
	 * carried by the result code, which is 0 when analyseAuthorizationResponse returns 1 and 1
	 * otherwise.
	 */
	@Override
	public final int authorize(){
		try {
			int res = -1;
			// When online PIN is required, the authorization request is always sent, whatever
			// manageManualAuth returns. If it returns 1, the transaction is first marked as forced
			// before the call, with status, outcome and response code set before sending.
			// Otherwise only an "in progress" message is shown.
			if (transaction.isOnlinePinRequired()) {
				
				if ((res = manageManualAuth()) == 1) {
					transaction.getRiskFlags().setFlag(TransactionDecision.FORCED_BEFORE_CALL);
					transaction.markAuthorizationStatus(2);
					transaction.markAuthorizationOutcome(2);
					
					transaction.setAuthorizationResponseCode("Y1");
					
				} else {
					UIRequest  uIRequest = new UIRequest(
											ActionType.MESSAGE,
											"AUTOR EN COURS",
											MessageCode.AUTOR_IN_PROGRESS);
					callback.postUIRequest(uIRequest);
				}
				
				XPDEResponse response = null;
				response = callWebMethod(XpdeRequestBuilder.createAuthorizationRequest(webClient.listener, transaction));
				transaction.setAuthorizationResponse(response);
				// The result code follows the analysis: 1 maps to approved (0), and both 0 and -1
				// map to refused (1).
				res = analyseAuthorizationResponse();
				if (res == 1) {
					transaction.setResultCode(0);
				} else {
					transaction.setResultCode(1);
				}
				
				
			} else {
				// A pending result with a successful server status counts as approved
				if ((transaction.getResultCode() == -1) && ((transaction.getGlobalStatus() != null) && (transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue()))) ) {
						transaction.setResultCode(0);
				}
				return 1;
			}
			return 1;
		} catch (Exception e) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.SEVERE))
				BufferingLogger.instance.severe("authorization() " + e);
			return -1;
		}
	}

	
	
	
	/**
	 * After showing any non-empty issuer script and issuer script result strings, it checks flags
	 * in order: refused, forbidden, incident, partial, referral. Then it checks the server status.
	 * Forbidden, partial, success and the final refusal return at once. Refused, incident and
	 * referral go on to the referral and forcing steps below. Returns 1 for approved, 0 for
	 * declined, and -1 only when data is missing.
	 */
	private int analyseAuthorizationResponse() {
		if (transaction == null) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.SEVERE))
				BufferingLogger.instance.severe("analyseAuthorizationResponse(): no context");
			return -1;

		}
		ByteBitSet extendedTvr = transaction.getRiskFlags();
		if (extendedTvr == null) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.SEVERE))
				BufferingLogger.instance.severe("analyseAuthorizationResponse(): no extendedTVR");
			UiHelper.showMessageWithDelay(callback, "INCID TECHNIQUE", TerminalMessage.PROCESSING_ERROR, ErrorCode.GENERIC, 2000);
			return -1;

		}

		String merchantMessage;
		if (((merchantMessage = transaction.getIssuerScript()) != null) && (!merchantMessage.isEmpty())) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.INFO))
				BufferingLogger.instance.info("analyseAuthorizationResponse(): AuthDisplayMerchantMessage: " + merchantMessage);
			UiHelper.showMessageWithCode(callback , merchantMessage, 1000, MessageCode.ACQUIRER_CUSTOM_MESSAGE );
		}

		String cardholderMessage;
		if (((cardholderMessage = transaction.getIssuerScriptResult()) != null) && (!cardholderMessage.isEmpty())) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.INFO))
				BufferingLogger.instance.info("analyseAuthorizationResponse(): AuthDisplayCardHolderMessage: " + cardholderMessage);
			UiHelper.displayMessage(callback, cardholderMessage, 1000, MessageCode.ACQUIRER_CUSTOM_MESSAGE);
		}
		int resState = -1;
		
		if (extendedTvr.isFlagSet(TransactionDecision.AUTHORIZATION_REFUSED)) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.WARNING))
				BufferingLogger.instance.warning("analyzeAuthorizationResponse(): AUTHORIZATION_REFUSED");
			resState = DefaultValues.refusedValue;
		} else if (extendedTvr.isFlagSet(TransactionDecision.AUTHORIZATION_FORBIDDEN)) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.WARNING))
				BufferingLogger.instance.warning("analyzeAuthorizationResponse(): AUTHORIZATION_FORBIDDEN");
			
			// The forbidden path shows a short status message, then a question asking to capture
			// the card. It returns 0 without trying referral or forcing.
			UiHelper.showMessageWithDelay(callback, "CARTE INTERDITE", TerminalMessage.CARD_DENIED, transaction.getLanguageCode(), 2000);
			
			
			UIRequest uiRequest = new UIRequest(
					ActionType.QUESTION,
					"CARTE INTERDITE\nCAPTURER CARTE",
					30000L,
					false,
					UiHelper.validButtons,
    				MessageCode.FORBIDDEN_CARD_WITH_CATCH_CARD);
			callback.postUIRequest(uiRequest);		
			resState = DefaultValues.forbiddenValue;
			return 0;
		} else if (extendedTvr.isFlagSet(TransactionDecision.AUTHORIZATION_INCIDENT)) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.WARNING))
				BufferingLogger.instance.warning("analyzeAuthorizationResponse(): AUTHORIZATION_INCIDENT");
			UIRequest  uIRequest = new UIRequest(
					ActionType.MESSAGE,
					"ECHEC AUTOR", 
					0L,
					false,
					null,
					MessageCode.AUTOR_ERROR);
			callback.postUIRequest(uIRequest);
			// Keeps the failure message on screen before the referral or forcing steps below can
			// post their own requests.
			HexCodec.sleep(2000);
			resState = DefaultValues.incidentValue;
		}
		
		
		else if (extendedTvr.isFlagSet(TransactionDecision.PARTIAL_AUTHORIZATION)) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.WARNING))
				BufferingLogger.instance.warning("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION");
			resState = DefaultValues.partialValue;
			// The partial outcome is decided only by dealPartialAuthorization. A result of 1
			// approves and every other value declines.
			int res = dealPartialAuthorization(); 
			if (res == 1) {
				if (BufferingLogger.instance.isLoggable(java.util.logging.Level.INFO))
					BufferingLogger.instance.info("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION ok");
				return 1;
			} else {
				if (BufferingLogger.instance.isLoggable(java.util.logging.Level.SEVERE))
					BufferingLogger.instance.severe("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION returned " + res);
				return 0;
			}
		} else if (extendedTvr.isFlagSet(TransactionDecision.AUTHORIZATION_REFERRAL)) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.WARNING))
				BufferingLogger.instance.warning("analyzeAuthorizationResponse(): AUTHORIZATION_REFERRAL");
			resState = DefaultValues.referralValue;

		} else if ((transaction.getGlobalStatus() != null) && (transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue()))) {
			resState = DefaultValues.successValue;
			return 1;

		} else {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.SEVERE))
				BufferingLogger.instance.severe("analyseAuthorizationResponse(): We were about to store a refused transaction");
			transaction.setResultCode(1);
			return 0;
		}
		
		// We have an incident or refereal - let's try forcage or referral !
		if (extendedTvr.isFlagSet(TransactionDecision.AUTHORIZATION_REFERRAL) || (extendedTvr.isFlagSet(TransactionDecision.AUTHORIZATION_INCIDENT) && (isForcable() == 1))) {
			int res = -1;
			if ((res = dealReferral()) == 1) {
				if (BufferingLogger.instance.isLoggable(java.util.logging.Level.ALL))
					BufferingLogger.instance.info("analyzeAuthorizationResponse(): referral ok");
				return 1;
				
			} else if (res == 0) {
				if (BufferingLogger.instance.isLoggable(java.util.logging.Level.ALL))
					BufferingLogger.instance.info("analyzeAuthorizationResponse(): referral ko");
				
		} else
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.SEVERE))
				BufferingLogger.instance.severe("analyzeAuthorizationResponse(): dealReferral returned " + res);
		
		}
		// Forcage is tried whenever isForcable() is above 0. A manageForcing result of 1
		// approves and marks FORCED_AFTER_CALL; 0 declines; any other value also declines and
		// marks MERCHANT_ABORT.
		if (isForcable() > 0) {
			int res = -1;

			if ((res = manageForcing()) == 1) {
				transaction.getRiskFlags().setFlag(TransactionDecision.FORCED_AFTER_CALL);
				if (BufferingLogger.instance.isLoggable(java.util.logging.Level.ALL))
					BufferingLogger.instance.info("analyzeAuthorizationResponse(): force after ok");
				return 1;
							
			} else if (res == 0) {
				if (BufferingLogger.instance.isLoggable(java.util.logging.Level.ALL))
					BufferingLogger.instance.info("analyzeAuthorizationResponse(): force after ko");				
			} else {
				extendedTvr.setFlag(TransactionDecision.MERCHANT_ABORT);
				if (BufferingLogger.instance.isLoggable(java.util.logging.Level.ALL))
					BufferingLogger.instance.severe("analyzeAuthorizationResponse(): manageForcing returned " + res);				
				
			}

			return 0;
		} else {
			// No forcage a permis, on sort du flux
			if (extendedTvr.isFlagSet(TransactionDecision.AUTHORIZATION_REFERRAL))
				extendedTvr.setFlag(TransactionDecision.MERCHANT_ABORT);
		}
		return 0;			

	}
	
	
	
	
	


	/**
	 * Returns 1 when the completion request is sent and its response stored, whatever the server
	 * answered. On any exception it forces the result code to refused and returns -1, which
	 * startFlow reports as an error.
	 */
	@Override
	public final int complete() {
		try {
			// A still pending result is settled from the server's global status
			if (transaction.getResultCode() == -1) {
				if (BufferingLogger.instance.isLoggable(java.util.logging.Level.SEVERE))
					BufferingLogger.instance.severe("should be handled !!!!");
				// A null or non-SUCCESS status settles the pending result as refused (1), and
				// SUCCESS settles it as approved (0). This happens before the transaction is
				// passed to the completion request builder.
				if ((transaction.getGlobalStatus() != null) && (transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue()))) {
					transaction.setResultCode(0);
				} else {
					transaction.setResultCode(1);
				}			
			} 
			
			XPDEResponse response = null;
			// The session id goes with the request, along with the transaction whose result code
			// has just been settled.
			response = callWebMethod (XpdeRequestBuilder.createCompletionRequest(webClient.listener, transaction, transaction.getSessionId()));
			transaction.setCompletionResponse(response);

			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.INFO))
				BufferingLogger.instance.info("Server transaction global status: " + transaction.getGlobalStatus());

			return 1;
		} catch (Exception e) {
			if (BufferingLogger.instance.isLoggable(java.util.logging.Level.SEVERE))
				BufferingLogger.instance.severe("completion() " + e);
			transaction.setResultCode(1);
			return -1;
		}
	}
}
