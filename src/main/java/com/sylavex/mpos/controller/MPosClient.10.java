package com.sylavex.mpos.controller;

import com.sylavex.AmountFormatter;
import com.sylavex.BufferingLogger;
import com.sylavex.ByteBitSet;
import com.sylavex.NepClientExtended;
import com.sylavex.PaymentTransaction;
import com.sylavex.HexCodec;
import com.sylavex.TlvData;
import com.sylavex.TransactionDecision;
import com.sylavex.XpdeRequestBuilder;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.ExtendedResult;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns the risk and authorization results of a PaymentTransaction into operator prompts through
 * UICallback, and resends authorization when a partial amount or a referral is accepted.
 */
public class MPosClient extends NepClientExtended  {

    private static final Logger logger = BufferingLogger.instance;
    private String clientId;
    private String tradeNumber;
    private boolean busy2;
    /**
     * Shared by all instances. When set, a bit in it triggers the TVR prompts even if the
     * transaction's own tacDenial lacks that bit.
     */
    private static byte[] defaultTacDenial = null;

    private static final String EMV_SETTINGS_FILE_NAME = "EmvSettings.dat";

    private boolean cardExpired;
    private boolean cardNotYetValid;

    private boolean abortByUser;
    private boolean active = false;

    /**
     * Single label used by the forbidden-card capture prompt.
     */
    private final String[] validateLabels = {
            "VALIDER"
    };

    /**
     * Returns -1 when the card is rejected outright. That covers invalid PAN length, an invalid
     * Luhn key, and a transaction not found or already voided unless cb55Flag is set. Returns 0
     * when a blocking prompt was shown or the duplicate was declined. Returns 1 when nothing stops
     * the transaction, including a null transaction. Checks run in a fixed order and the first one
     * that returns wins.
     */
    private int analyzeTerminalRiskManagementResponse2(PaymentTransaction transaction, UICallback uiCallback) {
        if (transaction != null) {
            ByteBitSet flags;
            if((flags = transaction.getRiskFlags()) != null) {
                // A test card is announced but not stopped. Processing continues, so a test card
                // with another fault gets a second prompt.
                if(flags.isFlagSet(TransactionDecision.TEST_CARD)) {
                    // isLoggable(Level.ALL) is true only when the logger's level is ALL, so these
                    // entries are written only at the most verbose setting.
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.warning("analyzeTerminalRiskManagementResponse(): Test card");
                    }
                    final String title = "CARTE DE TEST";
                    long timeout = 30000;
                    boolean convertYN = false;

                    final String[] labels = {"VALIDER"};
                    final MessageCode code = MessageCode.TEST_CARD;
                    UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, labels, code);
                    uiCallback.postUIRequest(uiRequest);
                }
                if(flags.isFlagSet(TransactionDecision.PAN_LENGTH_INVALID)) {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe("analyzeTerminalRiskManagementResponse(): PAN_LENGTH_INVALID");
                    }
                    final String title = "CARTE INVALIDE";
                    long timeout = 30000;
                    boolean convertYN = false;

                    final String[] labels = {"VALIDER"};
                    final MessageCode code = MessageCode.INVALID_CARD;
                    UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, labels, code);
                    uiCallback.postUIRequest(uiRequest);
                    return -1;
                }
                if(flags.isFlagSet(TransactionDecision.LUHN_KEY_INVALID)) {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe("analyzeTerminalRiskManagementResponse(): LUHN_KEY_INVALID");
                    }
                    final String title = "CARTE INVALIDE";
                    long timeout = 30000;
                    boolean convertYN = false;

                    final String[] labels = {"VALIDER"};
                    final MessageCode code = MessageCode.INVALID_CARD;
                    final UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, labels, code);
                    uiCallback.postUIRequest(uiRequest);
                    return -1;
                }
                if(flags.isFlagSet(TransactionDecision.TRANSACTION_NOT_FOUND)) {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe("analyzeTerminalRiskManagementResponse(): TRANSACTION_NOT_FOUND");
                    }
                    // With cb55Flag set, a missing or already voided transaction is not treated as
                    // a rejection.
                    if(this.nepwebClient.listener.cb55Flag) {
                        return 0;
                    }
                    return -1;
                }
                if(flags.isFlagSet(TransactionDecision.ALREADY_VOIDED)) {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe("analyzeTerminalRiskManagementResponse(): ALREADY_VOIDED");
                    }
                    if(this.nepwebClient.listener.cb55Flag) {
                        return 0;
                    }
                    return -1;
                }
                final String[] yesNoLabels = {"VALIDER", "ANNULER"};
                if(flags.isFlagSet(TransactionDecision.DUPLICATE_TRS)) {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe("analyzeTerminalRiskManagementResponse() DUPLICATE_TRS");
                    }
                    final String title = "Transaction en double, souhaitez vous poursuivre ?";
                    long timeout = 30000;
                    boolean convertYN = false;

                    final MessageCode code = MessageCode.DUPLICATE_TRANSACTION;
                    final UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, yesNoLabels, code);
                    final String answer = uiCallback.postUIRequest(uiRequest);
                    // A null or empty answer means the prompt timed out or was dismissed, and it
                    // is handled like a refusal.
                    if(answer == null || answer.isEmpty()) {
                        // Declining the duplicate marks the transaction REFUSED and drops its ICC
                        // and terminal data before stopping with 0.
                        transaction.globalStatus = ResultEnumeration.REFUSED.value;
                        transaction.iccDataBytes = null;
                        transaction.terminalDataBytes = null;
                        this.busy2 = true;
                        return 0;
                    }
                    else {
                        if (logger != null && logger.isLoggable(Level.ALL)) {
                            logger.info("Continue on duplicate transaction: " + answer);
                        }
                        // The match against "VALIDER" ignores case; any other label declines.
                        if(!answer.equalsIgnoreCase(yesNoLabels[0])) {
                            transaction.globalStatus = ResultEnumeration.REFUSED.value;
                            transaction.iccDataBytes = null;
                            transaction.terminalDataBytes = null;
                            busy2 = true;
                            return 0;
                        }
                        else {
                            // Accepting clears the flag so later steps do not treat the
                            // transaction as a duplicate again.
                            flags.clearFlag(TransactionDecision.DUPLICATE_TRS);
                        }
                    }
                }
            }
            // From here tvr must hold at least two bytes, and the risk flags fetched above are
            // used without a null check.
            byte[] terminalVerificationResults = transaction.tvr;
            if((terminalVerificationResults[0] & 0x10) != 0) {
                if (logger != null && logger.isLoggable(Level.ALL)) {
                    logger.info("analyzeTerminalRiskManagementResponse() BIN_REFUSED, CARD_REFUSED, BIN_FORBIDDEN or CARD_FORBIDDEN we check if we must do the display");
                }
                byte[] tacDenial;
                // tacDenial is read as exactly five bytes. Null or any other length skips the
                // prompt with a log entry, and the next check still runs.
                if((tacDenial = transaction.tacDenial) != null && tacDenial.length == 5) {
                    // A TVR bit only leads to a prompt when the same bit is also set in the
                    // transaction's tacDenial or in the static defaultTacDenial. With
                    // defaultTacDenial null, the transaction's value alone decides.
                    if((defaultTacDenial != null && (defaultTacDenial[0] & 0x10) != 0) || (tacDenial[0] & 0x10) != 0) {
                        if(flags.isFlagSet(TransactionDecision.BIN_FORBIDDEN) || flags.isFlagSet(TransactionDecision.CARD_FORBIDDEN)) {
                            final String title = "CARTE INTERDITE";
                            long timeout = 30000;
                            boolean convertYN = false;

                            final String[] labels = {"VALIDER"};
                            final MessageCode code = MessageCode.FORBIDDEN_CARD;
                            final UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, labels, code);
                            uiCallback.postUIRequest(uiRequest);
                            return 0;
                        }
                        else if(flags.isFlagSet(TransactionDecision.BIN_REFUSED) || flags.isFlagSet(TransactionDecision.CARD_REFUSED)) {
                            final String title = "CARTE REFUSEE";
                            long timeout = 30000;
                            boolean convertYN = false;

                            final String[] labels = {"VALIDER"};
                            final MessageCode code = MessageCode.REFUSED_CARD;
                            final UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, labels, code);
                            uiCallback.postUIRequest(uiRequest);
                            return 0;
                        }
                        else {
                            if (logger != null && logger.isLoggable(Level.ALL)) {
                                logger.severe("analyzeTerminalRiskManagementResponse() no extendedTVR set for hotcard bit of TVR");
                            }
                        }
                    }
                }
                else {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe("analyzeTerminalRiskManagementResponse() tacDenial not found");
                    }
                }
            }
            if((terminalVerificationResults[1] & 0x40) != 0) {
                // The flag is set even when no prompt follows, so later steps see the expiry
                // although tacDenial did not ask for a denial.
                flags.setFlag(TransactionDecision.CARD_EXPIRED);
                if (logger != null && logger.isLoggable(Level.ALL)) {
                    logger.info("analyzeTerminalRiskManagementResponse() CARD_EXPIRED we check if we must do the display");
                }
                byte[] tacDenial;
                if((tacDenial = transaction.tacDenial) != null && tacDenial.length == 5) {
                    if((defaultTacDenial != null && (defaultTacDenial[1] & 0x40) != 0) || (tacDenial[1] & 0x40) != 0) {
                        if (logger != null && logger.isLoggable(Level.ALL)) {
                            logger.severe("analyzeTerminalRiskManagementResponse() CARD_EXPIRED");
                        }
                        // Set only together with the expired-card prompt.
                        cardExpired = true;
                        final String title = "CARTE PERIMEE";
                        long timeout = 30000;
                        boolean convertYN = false;

                        final String[] labels = {"VALIDER"};
                        final MessageCode code = MessageCode.EXPIRED_CARD;
                        final UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, labels, code);
                        uiCallback.postUIRequest(uiRequest);
                        return 0;
                    }
                }
                else {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe("analyzeTerminalRiskManagementResponse() tacDenial not found");
                    }
                }
            }
            if((terminalVerificationResults[1] & 0x20) != 0) {
                // Set regardless of tacDenial, like CARD_EXPIRED above.
                flags.setFlag(TransactionDecision.CARD_NOT_YET_VALID);
                if (logger != null && logger.isLoggable(Level.ALL)) {
                    logger.info("analyzeTerminalRiskManagementResponse() CARD_NOT_YET_VALID we check if we must do the display");
                }
                byte[] tacDenial;
                if((tacDenial = transaction.tacDenial) != null && tacDenial.length == 5) {
                    if((defaultTacDenial != null && (defaultTacDenial[1] & 0x20) != 0) || (tacDenial[1] & 0x20) != 0) {
                        if (logger != null && logger.isLoggable(Level.ALL)) {
                            logger.severe("analyzeTerminalRiskManagementResponse() CARD_NOT_YET_VALID");
                        }
                        // Set only together with the not-yet-valid prompt.
                        cardNotYetValid = true;
                        final String title = "CARTE INVALIDE";
                        long timeout = 30000;
                        boolean convertYN = false;

                        final String[] labels = {"VALIDER"};
                        final MessageCode code = MessageCode.CARD_NOT_YET_VALID;
                        final UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, labels, code);
                        uiCallback.postUIRequest(uiRequest);
                        return 0;
                    }
                }
                else {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe("analyzeTerminalRiskManagementResponse() tacDenial not found");
                    }
                }
            }
            // Only reached for a transaction with a response TLV whose status is not SUCCESS;
            // globalStatus must be non-null at this point.
            if(transaction.responseTlv != null && !transaction.globalStatus.contentEquals(ResultEnumeration.SUCCESS.value)) {
                ByteBitSet riskFlags;
                // aidTags takes precedence. When it is non-null, the transaction's risk flags are
                // not consulted here, including the CARD_EXPIRED and CARD_NOT_YET_VALID flags set
                // above.
                if((riskFlags = transaction.aidTags) != null || (riskFlags = transaction.getRiskFlags()) != null) {
                    if(riskFlags.isFlagSet(TransactionDecision.CARD_FORBIDDEN)) {
                        final String title = "CARTE INTERDITE";
                        // Prompts after a response use 10 s instead of the 30 s used above, except
                        // the not-yet-valid prompt.
                        long timeout = 10000;
                        boolean convertYN = false;

                        final String[] labels = {"VALIDER"};
                        final MessageCode code = MessageCode.FORBIDDEN_CARD;
                        final UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, labels, code);
                        uiCallback.postUIRequest(uiRequest);
                        return 0;
                    }
                    else if(riskFlags.isFlagSet(TransactionDecision.BIN_REFUSED) || riskFlags.isFlagSet(TransactionDecision.CARD_REFUSED) || riskFlags.isFlagSet(TransactionDecision.BIN_FORBIDDEN)) {
                        final String title = "CARTE REFUSEE";
                        long timeout = 10000;
                        boolean convertYN = false;

                        final String[] labels = {"VALIDER"};
                        final MessageCode code = MessageCode.REFUSED_CARD;
                        final UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, labels, code);
                        uiCallback.postUIRequest(uiRequest);
                        return 0;
                    }
                    else {
                        if(riskFlags.isFlagSet(TransactionDecision.CARD_EXPIRED)) {
                            if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                                BufferingLogger.instance.severe("analyseProcessNFCResponse() CARD_EXPIRED");
                            }
                            cardExpired = true;
                            final String title = "CARTE PERIMEE";
                            long timeout = 10000;
                            boolean convertYN = false;

                            final String[] labels = {"VALIDER"};
                            final MessageCode code = MessageCode.EXPIRED_CARD;
                            UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, labels, code);
                            uiCallback.postUIRequest(uiRequest);
                            return 0;
                        }
                        else if(riskFlags.isFlagSet(TransactionDecision.CARD_NOT_YET_VALID)) {
                            if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                                BufferingLogger.instance.severe("analyseProcessNFCResponse() CARD_NOT_YET_VALID");
                            }
                            cardNotYetValid = true;
                            final String title = "CARTE INVALIDE";
                            long timeout = 30000;
                            boolean convertYN = false;

                            final String[] labels = {"VALIDER"};
                            final MessageCode code = MessageCode.CARD_NOT_YET_VALID;
                            UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, labels, code);
                            uiCallback.postUIRequest(uiRequest);
                            return 0;
                        }
                    }
                }
                else {
                    if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                        BufferingLogger.instance.severe("analyzeTerminalRiskManagementResponse(): no extendedTVR");
                    }
                    // No flags to decide on: stops with 0 and shows nothing.
                    return 0;
                }
            }
        }
        return 1;
    }

        /**
         * Shows the issuer message first, then handles the first applicable case among forbidden,
         * incident, refused, partial authorization and referral. An accepted partial authorization
         * or referral sends a second authorization request, whose response is stored on the
         * transaction.
         */
        private void analyzeAuthorizationResponse3(PaymentTransaction transaction, UICallback uiCallback) {
        if(transaction != null) {
            String issuerScript;
            if((issuerScript = transaction.issuerScript) != null && !issuerScript.isEmpty()) {
                if (logger != null && logger.isLoggable(Level.ALL)) {
                    logger.info("analyzeAuthorizationResponse(): AuthDisplayMerchantMessage: " + issuerScript);
                }
                final String title = issuerScript;
                // A MESSAGE with timeout 0 is followed by a 2 s sleep so it stays on screen before
                // the next prompt.
                long timeout = 0;
                boolean convertYN = false;

                final MessageCode code = MessageCode.ACQUIRER_CUSTOM_MESSAGE;
                UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, title, timeout, convertYN, null, code);
                uiCallback.postUIRequest(uiRequest);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            ByteBitSet riskFlags;
            if((riskFlags = transaction.getRiskFlags()) != null && riskFlags.isFlagSet(TransactionDecision.AUTHORIZATION_FORBIDDEN)) {
                if (logger != null && logger.isLoggable(Level.ALL)) {
                    logger.info("analyzeAuthorizationResponse(): AUTHORIZATION_FORBIDDEN");
                }

                final String title = "CARTE INTERDITE\nCAPTURER CARTE";
                long timeout = 30000;
                boolean convertYN = false;

                MessageCode code = MessageCode.FORBIDDEN_CARD_WITH_CATCH_CARD;
                UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, validateLabels, code);
                uiCallback.postUIRequest(uiRequest);
                return;
            }
            // From here riskFlags must be non-null; only the forbidden check above tolerates null.
            if(riskFlags.isFlagSet(TransactionDecision.AUTHORIZATION_INCIDENT)) {
                if (logger != null && logger.isLoggable(Level.ALL)) {
                    logger.info("analyzeAuthorizationResponse(): AUTHORIZATION_INCIDENT");
                }

                final String title = "ECHEC AUTOR";
                long timeout = 0;
                boolean convertYN = false;

                MessageCode code = MessageCode.AUTOR_ERROR;
                UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, title, timeout, convertYN, null, code);
                uiCallback.postUIRequest(uiRequest);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }
            if(riskFlags.isFlagSet(TransactionDecision.AUTHORIZATION_REFUSED)) {
                if (logger != null && logger.isLoggable(Level.ALL)) {
                    logger.info("analyzeAuthorizationResponse(): AUTHORIZATION_REFUSED");
                }

                // Without a response TLV, a refusal shows nothing and falls through to the partial
                // authorization and referral checks.
                if(transaction.responseTlv != null) {
                    final String title = "REFUS EMETTEUR";
                    long timeout = 0;
                    boolean convertYN = false;

                    MessageCode code = MessageCode.AUTOR_ERROR;
                    UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, title, timeout, convertYN, null, code);
                    uiCallback.postUIRequest(uiRequest);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
            if(riskFlags.isFlagSet(TransactionDecision.PARTIAL_AUTHORIZATION)) {
                if (BufferingLogger.instance.isLoggable(Level.WARNING)) {
                    BufferingLogger.instance.warning("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION");
                }
                // Ask the cashier whether the partially authorized amount is accepted
                int result;
                // Both amounts must be positive. Otherwise result is -1, nothing is shown and no
                // new request is sent.
                if(transaction.authorizedAmount <= 0L) {
                    if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                        BufferingLogger.instance.severe("dealPartialAuthorization(): missing authorizedAmount !!");
                    }
                    result = -1;
                }
                else if(transaction.remainingAmount <= 0L) {
                    if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                        BufferingLogger.instance.severe("dealPartialAuthorization(): missing remainingAmount !!");
                    }
                    result = -1;
                }
                else {
                    if (BufferingLogger.instance.isLoggable(Level.INFO)) {
                        BufferingLogger.instance.info("dealPartialAuthorization(): authorizedAmount remainingAmount !!");
                    }
                    Currency currency = new Currency(transaction.currencyAlphaCode, transaction.currencyNumericCode, transaction.currencyDecimals);
                    final String[] yesNoLabels = {"OUI", "NON"};
                    final String title = "Choix commer\u00e7ant" + '\n'
                            + "MONTANT DU PAIEMENT" + '\n'
                            + AmountFormatter.format(transaction.authorizedAmount, currency) + "\n\n"
                            + "MONTANT DU COMPLEMENT" + '\n'
                            + AmountFormatter.format(transaction.remainingAmount, currency) + "\n\n"
                            + "VALIDER ?";
                    long timeout = 30000;
                    boolean convertYN = false;

                    final MessageCode code = MessageCode.AMOUNT_CONFIRMATION_PROMPTED;
                    UIRequest uiRequest = new UIRequest(ActionType.QUESTION, title, timeout, convertYN, yesNoLabels, code);
                    // These prompts go through this.callback, not the uiCallback argument.
                    final String answer = this.callback.postUIRequest(uiRequest);
                    if(answer != null && !answer.isEmpty()) {
                        // Only the exact, case-sensitive "OUI" accepts; "NON" or any other answer
                        // refuses.
                        if(!answer.contentEquals(yesNoLabels[0])) {
                            if (BufferingLogger.instance.isLoggable(Level.WARNING)) {
                                BufferingLogger.instance.warning("dealPartialAuthorization() Amount not confirmed by cashier");
                            }
                            // abortByUser decides whether the refusal is recorded as a user abort
                            // or a merchant abort.
                            if(this.abortByUser) {
                                transaction.setExtendedResult(ExtendedResult.UserAbort.getCode());
                            }
                            else {
                                transaction.setExtendedResult(ExtendedResult.MerchantAbort.getCode());
                            }
                            transaction.getRiskFlags().setFlag(TransactionDecision.PARTIAL_AUTHORIZATION_REFUSED);
                            this.callback.postUIRequest(new UIRequest(ActionType.MESSAGE, "REFUS PORTEUR", MessageCode.USER_ABORT));
                            HexCodec.sleep(1000);
                            result = 0;
                        }
                        else {
                            if (BufferingLogger.instance.isLoggable(Level.INFO)) {
                                BufferingLogger.instance.info("dealPartialAuthorization() Amount confirmed  by cashier");
                            }
                            transaction.getRiskFlags().setFlag(TransactionDecision.PARTIAL_AUTHORIZATION_ACCEPTED);
                            result = 1;
                        }
                    }
                    else {
                        // A timeout or empty answer is handled exactly like an explicit refusal.
                        if (BufferingLogger.instance.isLoggable(Level.WARNING)) {
                            BufferingLogger.instance.warning("dealPartialAuthorization() Timeout by cashier");
                        }
                        if(this.abortByUser) {
                            transaction.setExtendedResult(ExtendedResult.UserAbort.getCode());
                        }
                        else {
                            transaction.setExtendedResult(ExtendedResult.MerchantAbort.getCode());
                        }
                        transaction.getRiskFlags().setFlag(TransactionDecision.PARTIAL_AUTHORIZATION_REFUSED);
                        this.callback.postUIRequest(new UIRequest(ActionType.MESSAGE, "REFUS PORTEUR", MessageCode.USER_ABORT));
                        HexCodec.sleep(1000);
                        result = 0;
                    }
                }
                if(result == 1) {
                    if (BufferingLogger.instance.isLoggable(Level.INFO)) {
                        BufferingLogger.instance.info("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION ok");
                    }
                    // The rebuilt TLV starts from the earlier authorization TLV if there is one,
                    // else from the response TLV. Tag numbers are decimal: 137 is 0x89, 138 is
                    // 0x8A, 145 is 0x91, 113 is 0x71, 114 is 0x72 and 40706 is 0x9F02.
                    TlvData tlvData = new TlvData(transaction.authorizationTlv != null?transaction.authorizationTlv:transaction.responseTlv);
                    tlvData.addAscii(137, transaction.cryptogram);
                    tlvData.addHex(138, transaction.cryptogramTc);
                    tlvData.addHex(145, transaction.cryptogramAac);
                    if(transaction.authorizationCode != null && !transaction.authorizationCode.isEmpty()) {
                        tlvData.addHex(113, transaction.authorizationCode);
                    }
                    if(transaction.responseData != null && !transaction.responseData.isEmpty()) {
                        tlvData.addHex(114, transaction.responseData);
                    }
                    // Carries the authorized amount, not remainingAmount, into the new
                    // authorization request.
                    tlvData.addLong(40706, transaction.authorizedAmount);
                    transaction.authorizationTlv = tlvData.toString();
                    transaction.setAuthorizationResponse2(this.callWebMethod2(XpdeRequestBuilder.createAuthorizationRequest(this.nepwebClient.listener, transaction)));
                }
                else {
                    if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                        BufferingLogger.instance.severe("analyzeAuthorizationResponse(): PARTIAL_AUTHORIZATION returned " + result);
                    }
                }
            }
            else if(riskFlags.isFlagSet(TransactionDecision.AUTHORIZATION_REFERRAL)) {
                // 1 accepts the referral and resends the authorization, 0 declines it, and
                // anything else is only logged.
                final int result = dealReferral2(transaction);
                if(result == 1) {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.info("analyzeAuthorizationResponse(): referral ok");
                    }
                    // Same rebuild as for partial authorization, but without the amount tag, so
                    // the request keeps whatever amount the base TLV holds.
                    TlvData tlvData = new TlvData(transaction.authorizationTlv != null?transaction.authorizationTlv:transaction.responseTlv);
                    tlvData.addAscii(137, transaction.cryptogram);
                    tlvData.addHex(138, transaction.cryptogramTc);
                    tlvData.addHex(145, transaction.cryptogramAac);
                    if(transaction.authorizationCode != null && !transaction.authorizationCode.isEmpty()) {
                        tlvData.addHex(113, transaction.authorizationCode);
                    }
                    if(transaction.responseData != null && !transaction.responseData.isEmpty()) {
                        tlvData.addHex(114, transaction.responseData);
                    }
                    transaction.authorizationTlv = tlvData.toString();
                    transaction.setAuthorizationResponse2(this.callWebMethod2(XpdeRequestBuilder.createAuthorizationRequest(this.nepwebClient.listener, transaction)));
                }
                else if(result == 0) {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.info("analyzeAuthorizationResponse(): referral ko");
                    }
                }
                else {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe("analyzeAuthorizationResponse(): dealReferral returned " + result);
                    }
                }
            }
        }
    }

}
