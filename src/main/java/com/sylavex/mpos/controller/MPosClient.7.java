package com.sylavex.mpos.controller;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;

import com.sylavex.AbstractMessageThread;
import com.sylavex.ApduCommand;
import com.sylavex.BufferingLogger;
import com.sylavex.FrameBuilder;
import com.sylavex.HexCodec;
import com.sylavex.NepClientExtended;
import com.sylavex.PaymentTransaction;
import com.sylavex.StatusCodes;
import com.sylavex.TerminalFrameParser;
import com.sylavex.TlvData;
import com.sylavex.TlvElement;
import com.sylavex.TransactionDecision;
import com.sylavex.XpdeRequestBuilder;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionType;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Payment client that drives a card reader message by message and relays each step to the payment
 * server.
 */
public class MPosClient extends NepClientExtended
{
    private static String version = "2.0.7-a";
    private static String revisionSuffix = "-REV20443";

    private AbstractMessageThread cardReader;

    private static final Logger logger = BufferingLogger.instance;
    private static final boolean debugEnabled = false;
    private static final boolean traceEnabled = false;

    private BluetoothDevice bluetoothDevice;
    private String terminalId;
    private String merchantId;
    private String cardType;

    private String clientId;

    private boolean busy;
    private boolean cardRemoved;
    private boolean cardInserted;
    private boolean busy2;
    private boolean cardExpired;
    private boolean paused;
    private boolean differedDebitBlocked;
    private boolean aidUnknown;


    private boolean allowBluetooth = false;

    private String[] nepwebUrls;
    private LoadBalancingAlgorithm loadBalancing;

    private static byte[] defaultTacDenial = null;

    private static byte[] emvCache = null;
    private static final String EMV_SETTINGS_FILE = "EmvSettings.dat";

    private static BroadcastReceiver usbPermissionReceiver;
    private static PendingIntent permissionIntent;

    private boolean awaitingUsbPermission = false;

    private boolean onlineMode = false;

    private boolean extendedMode = false;

    /**
     * Single button label used for the blocked-card question.
     */
    private final String[] validateLabels = {"VALIDER"};


    /**
     * Receives one message from the card reader, handles it (calling the server when needed)
     * and sends the answer back to the card reader.
     * @param request
     * @param transaction
     * @param uiCallback
     * @return true once the transaction has been completed or terminated on the card reader side
     */
    private boolean handleTerminalMessage(TransactionRequest request, PaymentTransaction transaction, UICallback uiCallback)
    {
        try {
            boolean retVal = false;
            boolean technicalError = false;
            boolean declinedError = false;

            try {
                // Waits 65000 ms, that is 65 s, a little over the minute quoted in the message. A
                // null result is turned into an exception, so a silent reader ends the exchange.
                final ApduCommand msg = cardReader.receiveMessage(65000L);
                if (msg == null) {
                    String message = "No message received after 1 minute...";
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe(message);
                    }

                    throw new Exception(message);
                }

                // Both values are parsed as decimal integers. A non-numeric code or status
                // character throws NumberFormatException, which leaves the method like any other
                // failure. seq is echoed into every reply frame.
                final int msgCode = Integer.parseInt(TerminalFrameParser.getMessageCode(msg));
                final int seq = Integer.parseInt(TerminalFrameParser.getStatusChar(msg));
                // Most codes are handled in two passes. The first receipt sets a per-code flag on
                // the transaction and replies with a list frame naming the tags wanted. The reader
                // then sends the same code again, and the second receipt parses those tags, calls
                // the server and replies with the outcome. Only codes 47, 48 and 52 can make the
                // method return true.
                switch (msgCode)
                {
                case 42: { // Get Transaction and Application Data.

                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.info("Get Transaction and Application Data received.");
                    }

                    // forceOnline marks the first pass of this code. It is cleared at once, so a
                    // further code 42 would start over with a fresh list request.
                    if (transaction.isForceOnline()) {
                        transaction.setForceOnline(false);

                        transaction.setIssuerRemainder(msg.data);

                        // Second exchange: extract the requested data objects from the reader answer.
                        ArrayList<TlvElement> lstTlv = parseSupplementary2(msg, transaction.getDataObjects(), transaction);
                        if (lstTlv != null) {
                            transaction.setOpenTransactionTlvList2(lstTlv);
                        }

                        if (request != null) {
                            try {

                                XPDERequest xpdeReq = XpdeRequestBuilder.createTransactionRequest(SessionHolder.current(), transaction);

                                XPDEResponse xpdeResp = callWebMethod2(xpdeReq);

                                transaction.setOpenTransactionResponse2(xpdeResp);

                                if (logger != null && logger.isLoggable(Level.INFO)) {
                                    logger.info("manageCardReaderMessage() Server transaction global status after OpenTransaction: " + transaction.getGlobalStatus());
                                }

                                // Check the response in order to know if continue or stop execution.
                                analyzeOpenTransactionResponse2(transaction, this.uiCallback);

                            } catch (Exception ex) {
                                // A failed server call is a technical error: the session is paused
                                // and the transaction closed with ERROR. The decline check below
                                // is skipped for it.
                                ex.printStackTrace();

                                technicalError = true;

                                paused = true;

                                transaction.setStatus(StatusCodes.COMPLETION);
                                transaction.setForceOnline(false);

                                transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());
                            }

                            // Any status other than SUCCESS, without a technical error, counts as
                            // a decline.
                            if (!technicalError && !transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue())) {
                                declinedError = true;

                                transaction.setStatus(StatusCodes.COMPLETION);
                                transaction.setForceOnline(false);
                            }
                        }

                        // Return to terminal.
                        int emv_outcome = 0;
                        if (technicalError) {
                            emv_outcome = 3;
                        } else if (declinedError) {
                            emv_outcome = 3;
                        } else {
                            emv_outcome = 0;
                        }

                        // Types not listed leave workCode null. CAPTURE shares 00 with the debit
                        // types.
                        String workCode = null;
                        if (request.getType() == TransactionType.DEBIT || request.getType() == TransactionType.DEBIT3xCB) {
                            workCode = "00";
                        }
                        if (request.getType() == TransactionType.CREDIT) {
                            workCode = "20";
                        }
                        if (request.getType() == TransactionType.VOID || request.getType() == TransactionType.VOID3xCB) {
                            workCode = "22";
                        }
                        if (request.getType() == TransactionType.CAPTURE) {
                            workCode = "00";
                        }

                        // Prepared reply bytes on the transaction take priority; the frame built
                        // from emv_outcome is then not sent.
                        if (transaction.getEmvTagBytes() != null && transaction.getEmvTagBytes().length > 0) {
                            byte[] data = FrameBuilder.wrapBytes(transaction.getEmvTagBytes());
                            cardReader.sendMessage(data);
                        } else {
                            cardReader.sendMessage(FrameBuilder.buildUserProfileFrame(seq, transaction, emv_outcome, 0, workCode));
                        }
                    } else {
                        // Manual STAN entry for a void.
                        if ((request.getType() == TransactionType.VOID || request.getType() == TransactionType.VOID3xCB) && SessionHolder.current().isStanKeyEntryEnabled()) {

                            String[] stanCodeLabels = {"ANNULER", "VALIDER"};
                            UIRequest uiRequest = new UIRequest(ActionType.KEYS_ENTRY, "STAN ?", 30000L, false, stanCodeLabels,
                                    MessageCode.STAN_KEY_ENTRY);

                            String stanCode = this.uiCallback.postUIRequest(uiRequest);
                            if ((stanCode == null) || (stanCode.isEmpty())) {
                                if (logger != null && logger.isLoggable(Level.ALL)) {
                                    logger.info("STAN key entry: is null or empty");
                                }
                            } else {
                                if (logger != null && logger.isLoggable(Level.ALL)) {
                                    logger.info("STAN key entry: " + stanCode);
                                }

                                String[] resp = stanCode.split(";");
                                if ((resp.length > 1) && (resp[0].equalsIgnoreCase(stanCodeLabels[1]))) {
                                    transaction.setOfflineApproval(resp[1]);
                                }
                            }
                        }

                        // First pass: mark the transaction open and ask the reader for the listed
                        // data objects; the answer comes back as another code 42.
                        transaction.setStatus(StatusCodes.OPEN);
                        transaction.setReservationReference(buildStatusString(transaction, request.getType()));
                        transaction.setForceOnline(true);
                        transaction.setCvmResults(msg.data);

                        byte[] data = FrameBuilder.buildListFrame(msgCode, seq, 2, transaction.getDataObjects());
                        cardReader.sendMessage(data);
                    }

                    break;
                }
                case 43: { // Check Exception file.

                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.info("Check Exception file received.");
                    }

                    // exchangeRequested marks the first pass of code 43 and is cleared on the
                    // second.
                    if (!transaction.isExchangeRequested()) {
                        transaction.setStatus(StatusCodes.TERMINAL_RISK);
                        transaction.setCryptogramTc(buildStatusString(transaction, request.getType()));
                        transaction.setExchangeRequested(true);

                        transaction.setIccCertificate(msg.data);

                        byte[] data = FrameBuilder.buildListFrame(msgCode, seq, 2, transaction.getUnknownTags());
                        cardReader.sendMessage(data);
                    } else {
                        transaction.setExchangeRequested(false);
                        // Parsed with the same getUnknownTags list that the first pass sent.
                        ArrayList<TlvElement> lstTlv = parseSupplementary2(msg, transaction.getUnknownTags(), transaction);

                        transaction.setSignedStaticData(msg.data);

                        if (lstTlv != null) {
                            transaction.setTransactionDetailsTlv(lstTlv);
                        }

                        if (request != null) {
                            try {
                                XPDERequest xpdeReq = XpdeRequestBuilder.createRiskManagementRequest(SessionHolder.current(), transaction);

                                XPDEResponse xpdeResp = callWebMethod2(xpdeReq);

                                transaction.setTerminalRiskManagementResponse2(xpdeResp);

                                if (logger != null && logger.isLoggable(Level.INFO)) {
                                    logger.info("manageCardReaderMessage() Server transaction global status after TerminalRiskManagement: " + transaction.getGlobalStatus());
                                }

                                // Check the response in order to know if continue or stop execution.
                                analyzeTerminalRiskManagementResponse2(transaction, this.uiCallback);

                            } catch (Exception ex) {
                                ex.printStackTrace();

                                technicalError = true;

                                paused = true;

                                transaction.setStatus(StatusCodes.COMPLETION);

                                transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());
                            }

                            if (!technicalError && !transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue())) {
                                declinedError = true;

                                transaction.setStatus(StatusCodes.COMPLETION);
                            }
                        }

                        int emv_outcome = 0;

                        if (technicalError) {
                            emv_outcome = 3;
                        } else if (declinedError) {
                            emv_outcome = 3;
                        } else {
                            emv_outcome = 0;
                        }

                        // Prepared ICC data bytes replace the status frame when present.
                        if (transaction.getIccDataBytes() != null && transaction.getIccDataBytes().length > 0) {
                            byte[] data = FrameBuilder.wrapBytes(transaction.getIccDataBytes());
                            cardReader.sendMessage(data);
                        } else {
                            cardReader.sendMessage(FrameBuilder.buildStatusFrame(seq, emv_outcome));
                        }
                    }
                    break;
                }
                case 46: { // Go Online.

                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.info("Go Online received.");
                        if (differedDebitBlocked) {
                            logger.info("Go Online NFC.");
                        }
                    }

                    // First pass of Go Online: record the online PIN if the reader sent one, then
                    // ask for the application tags. goOnlineRequested is not cleared here;
                    // Complete Transaction checks it to learn whether this exchange happened.
                    if (!transaction.isGoOnlineRequested()) {
                        String encryptedPin = TerminalFrameParser.getEncryptedPin(msg);
                        // An encrypted PIN without an account id is only logged, and no online PIN
                        // is built.
                        if ((encryptedPin != null)) {
                            String ksn = TerminalFrameParser.getAccountId(msg);
                            if (ksn == null) {
                                if (logger != null && logger.isLoggable(Level.ALL)) {
                                    logger.info("PIN Online: encryptedPin found but no KSN !!!");
                                }
                            } else {
                                transaction.buildOnlinePin(encryptedPin, ksn);
                            }
                        }

                        transaction.setStatus(StatusCodes.ONLINE);
                        transaction.setEmvTagNames(buildStatusString(transaction, request.getType()));
                        transaction.setGoOnlineRequested(true);
                        transaction.setIccPublicKey(msg.data);

                        byte[] data = FrameBuilder.buildListFrame(msgCode, seq, 2, transaction.getAppTagNames());
                        cardReader.sendMessage(data);
                        break;
                    }

                    boolean callNeeded = false;

                    // With differedDebitBlocked set, Go Online takes three passes: application
                    // tags first, then terminal data once cvmDone is set. Only the third pass
                    // reaches the server.
                    if (differedDebitBlocked) {
                        if (!transaction.isCvmDone()) {
                            ArrayList<TlvElement> lstTlv = parseSupplementary2(msg, transaction.getAppTagNames(), transaction);

                            transaction.setSignedDynamicData(msg.data);
                            if (lstTlv != null) {
                                transaction.setAuthorizationTlv(lstTlv);
                            }

                            transaction.setStatus(StatusCodes.ONLINE);

                            transaction.setCryptogram(computeCryptogram(SessionHolder.current()));

                            // cvmDone sends the next code 46 into the terminal-data branch.
                            transaction.markCvmDone(true);

                            byte[] data = FrameBuilder.buildListFrame(msgCode, seq, 2, transaction.getTerminalDataBytesList());
                            cardReader.sendMessage(data);
                        } else {
                            ArrayList<TlvElement> lstTlv = parseSupplementary2(msg, transaction.getTerminalDataBytesList(), transaction);

                            transaction.setPinBlockBytes(msg.data);

                            if (lstTlv != null) {
                                transaction.setNfcTlv(lstTlv);
                            }

                            callNeeded = true;
                        }
                    } else {
                        ArrayList<TlvElement> lstTlv = parseSupplementary2(msg, transaction.getAppTagNames(), transaction);

                        transaction.setSignedDynamicData(msg.data);
                        if (lstTlv != null) {
                            transaction.setAuthorizationTlv(lstTlv);
                        }

                        callNeeded = true;
                    }

                    if (callNeeded) {
                        // A manual authorisation result of 1 pre-sets an approval: status and
                        // outcome 2, response code Y1, and the FORCED_BEFORE_CALL flag. The server
                        // call below is still made. Any other result only shows the in-progress
                        // message.
                        if (manageManualAuth2(transaction) == 1) {
                            transaction.getRiskFlags().add(TransactionDecision.FORCED_BEFORE_CALL);

                            transaction.setAuthorizationStatus(2);
                            transaction.setAuthorizationOutcome(2);

                            transaction.setAuthorizationResponseCode("Y1");
                        } else {
                            uiCallback.postUIRequest(
                                    new UIRequest(ActionType.MESSAGE,
                                            "AUTOR EN COURS",
                                            MessageCode.AUTOR_IN_PROGRESS));
                        }

                        try {
                            XPDERequest xpdeReq;
                            XPDEResponse xpdeResp;

                            if (differedDebitBlocked) {
                                // _tranType stays 0 for types not listed here, such as CAPTURE.
                                int _tranType = 0;

                                if (request.getType() == TransactionType.DEBIT) {
                                    _tranType = 1;
                                    if (logger != null && logger.isLoggable(Level.ALL)) {
                                        logger.info("Transaction type: " + TransactionType.DEBIT);
                                    }
                                }
                                if (request.getType() == TransactionType.CREDIT) {
                                    _tranType = 2;

                                    if (logger != null && logger.isLoggable(Level.ALL)) {
                                        logger.info("Transaction type: " + TransactionType.CREDIT);
                                    }
                                }
                                if (request.getType() == TransactionType.VOID) {
                                    _tranType = 3;

                                    if (logger != null && logger.isLoggable(Level.ALL)) {
                                        logger.info("Transaction type: " + TransactionType.VOID);
                                    }
                                }

                                if (request.getType() == TransactionType.DEBIT3xCB) {
                                    _tranType = 6;

                                    if (logger != null && logger.isLoggable(Level.ALL)) {
                                        logger.info("Transaction type: " + TransactionType.DEBIT3xCB);
                                    }
                                }
                                if (request.getType() == TransactionType.VOID3xCB) {
                                    _tranType = 7;
                                    if (logger != null && logger.isLoggable(Level.ALL)) {
                                        logger.info("Transaction type: " + TransactionType.VOID3xCB);
                                    }

                                }

                                if (request.isForceCall()) {
                                    transaction.getRiskFlags().add(TransactionDecision.FORCED_ONLINE_MERCHANT);
                                }

                                // The deferred-debit question is asked only for DEBIT, and only
                                // when DEBIT_DIFFERED is exactly the string 1. A VALIDER answer in
                                // any case marks approval pending; a timeout or ANNULER leaves it
                                // unset.
                                if (request.getType() == TransactionType.DEBIT) {
                                    String parVal = (String) SessionHolder.current().getParameters().get("DEBIT_DIFFERED");
                                    if ((parVal != null) && (parVal.contentEquals("1"))) {
                                        String[] valButtonLabels = {"ANNULER", "VALIDER"};
                                        UIRequest uiRequest = new UIRequest(ActionType.QUESTION,
                                                "DEBIT DIFFERE ?",
                                                60000L,
                                                false,
                                                valButtonLabels,
                                                MessageCode.DIFERRED_DEBIT);
                                        String ans = this.uiCallback.postUIRequest(uiRequest);

                                        if ((ans != null) && (ans.equalsIgnoreCase("VALIDER"))) {
                                            transaction.markApprovalPending(true);
                                        }
                                    }
                                }

                                xpdeReq = XpdeRequestBuilder.createNfcRequest(_tranType, request.getAmount(), request.getCurrency().getFraction(), request.getCurrency().getAlphaCode(), SessionHolder.current(), transaction);

                                // voidRequested records that the NFC request has been sent, so
                                // Complete Transaction does not send it a second time.
                                transaction.markVoidRequested(true);
                            } else {
                                xpdeReq = XpdeRequestBuilder.createAuthorizationRequest(SessionHolder.current(), transaction);
                            }

                            xpdeResp = callWebMethod2(xpdeReq);

                            transaction.setAuthorizationResponse2(xpdeResp);

                            // Check the response in order to know if continue or stop execution.
                            if (differedDebitBlocked) {
                                analyzeTerminalRiskManagementResponse2(transaction, this.uiCallback);
                            }

                            analyzeAuthorizationResponse3(transaction, this.uiCallback);

                            if (differedDebitBlocked) {
                                if (logger != null && logger.isLoggable(Level.INFO)) {
                                    logger.info("manageCardReaderMessage() Server transaction global status after ProcessNFC/Authorization 1: " + transaction.getGlobalStatus());
                                }
                            } else {
                                if (logger != null && logger.isLoggable(Level.INFO)) {
                                    logger.info("manageCardReaderMessage() Server transaction global status after Authorization: " + transaction.getGlobalStatus());
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();

                            technicalError = true;

                            paused = true;

                            transaction.setStatus(StatusCodes.COMPLETION);

                            transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());
                        }
                        if (!technicalError) {
                            if (logger != null && logger.isLoggable(Level.INFO)) {
                                logger.info("manageCardReaderMessage() No technicalError");
                            }

                            if (!transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue())) {
                                declinedError = true;

                                transaction.setStatus(StatusCodes.COMPLETION);

                                if (logger != null && logger.isLoggable(Level.INFO)) {
                                    logger.info("manageCardReaderMessage() declinedError set");
                                }
                            }
                        }

                        // Return to terminal.
                        int emv_outcome = 0;
                        if (technicalError) {
                            emv_outcome = 3;
                        } else if (declinedError) {
                            emv_outcome = 3;
                        } else {
                            emv_outcome = 0;
                        }

                        // Prepared terminal data bytes replace the payment frame when present.
                        if (transaction.getTerminalDataBytes() != null && transaction.getTerminalDataBytes().length > 0) {
                            byte[] data = FrameBuilder.wrapBytes(transaction.getTerminalDataBytes());
                            cardReader.sendMessage(data);
                        } else {
                            cardReader.sendMessage(FrameBuilder.buildPaymentFrame(seq, emv_outcome, transaction.getAuthorizationStatus(), transaction.getAuthorizationOutcome(), transaction.getCryptogramTc(), transaction.getCryptogramAac(), transaction.getAccumulatedTags()));
                        }
                    }
                    break;
                }
                case 47: { // Complete Transaction.

                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.info("Complete Transaction received.");
                        if (differedDebitBlocked) {
                            logger.info("Complete Transaction NFC.");
                        }
                    }

                    // First pass of Complete Transaction: the reader's result becomes matchIndex,
                    // with 1 used when it is null or not an integer. A non-zero value is the
                    // reader's refusal; the forcing steps below reset it to 0.
                    if (!transaction.isCompletionRequested()) {
                        try {
                            transaction.setMatchIndex(Integer.valueOf(TerminalFrameParser.getTransactionResult(msg)).intValue());
                        } catch (Exception ex) {
                            if (logger != null && logger.isLoggable(Level.SEVERE)) {
                                logger.severe("transactionResult not parsable !!!");
                            }
                            transaction.setMatchIndex(1);
                        }

                        transaction.setStatus(StatusCodes.COMPLETION);
                        transaction.setExtraTagNames(buildStatusString(transaction, request.getType()));
                        transaction.setCompletionRequested(true);
                        transaction.setIccRemainder(msg.data);

                        byte[] data = FrameBuilder.buildListFrame(msgCode, seq, 2, transaction.getExtraTagNames());
                        cardReader.sendMessage(data);
                        break;
                    }

                    boolean callNeeded2 = false;

                    // The three-pass NFC handling applies here only when Go Online did not run for
                    // this transaction.
                    if (differedDebitBlocked && !transaction.isGoOnlineRequested()) {
                        if (!transaction.isCvmDone()) {
                            ArrayList<TlvElement> lstTlv = parseSupplementary2(msg, transaction.getExtraTagNames(), transaction);

                            transaction.setDynamicAuthData(msg.data);
                            if (lstTlv != null) {
                                transaction.setIssuerTlv(lstTlv);
                            }

                            transaction.setStatus(StatusCodes.COMPLETION);

                            transaction.setCryptogram(computeCryptogram(SessionHolder.current()));

                            transaction.markCvmDone(true);

                            byte[] data = FrameBuilder.buildListFrame(msgCode, seq, 2, transaction.getTerminalDataBytesList());
                            cardReader.sendMessage(data);
                        } else {
                            ArrayList<TlvElement> lstTlv = parseSupplementary2(msg, transaction.getTerminalDataBytesList(), transaction);

                            transaction.setPinBlockBytes(msg.data);

                            if (lstTlv != null) {
                                transaction.setNfcTlv(lstTlv);
                            }

                            callNeeded2 = true;
                        }
                    } else {
                        ArrayList<TlvElement> lstTlv = parseSupplementary2(msg, transaction.getExtraTagNames(), transaction);

                        transaction.setDynamicAuthData(msg.data);
                        if (lstTlv != null) {
                            transaction.setIssuerTlv(lstTlv);
                        }

                        callNeeded2 = true;
                    }

                    if (callNeeded2) {

                        // launchCompletion turns false only when risk management returns a
                        // negative result; no completion request is then sent.
                        boolean launchCompletion = true;

                        // Types other than DEBIT, CAPTURE and DEBIT3xCB go through merchant
                        // confirmation here; the debit types go to the chip-forcing checks
                        // instead.
                        if (request.getType() != TransactionType.DEBIT
                                && request.getType() != TransactionType.CAPTURE
                                && request.getType() != TransactionType.DEBIT3xCB) {

                            if (differedDebitBlocked) {
                                // The credit question defaults to refusal. A null answer or
                                // anything but OUI adds MERCHANT_ABORT and declines.
                                String[] valButtonLabels = {"OUI", "NON"};
                                if (request.getType() == TransactionType.CREDIT) {
                                    UIRequest uiRequest = new UIRequest(ActionType.QUESTION,
                                            "CREDIT ?",
                                            30000L,
                                            !SessionHolder.current().isSignatureRequired(cardType),
                                            valButtonLabels,
                                            MessageCode.CREDIT_QUESTION);
                                    String ans = this.uiCallback.postUIRequest(uiRequest);
                                    if (ans == null || !ans.contentEquals(valButtonLabels[0])) {
                                        transaction.getRiskFlags().add(TransactionDecision.MERCHANT_ABORT);
                                        declinedError = true;
                                    }
                                } else if ((request.getType() == TransactionType.VOID
                                        || request.getType() == TransactionType.VOID3xCB) && confirmReversal(transaction) != 1) {
                                    transaction.getRiskFlags().add(TransactionDecision.MERCHANT_ABORT);
                                    declinedError = true;
                                }
                            } else if (transaction.getForceOnlineMessage() != null) {

                                if (SessionHolder.current().isVoidReversalAllowed() && (request.getType() == TransactionType.VOID
                                        || request.getType() == TransactionType.VOID3xCB) && confirmReversal(transaction) != 1) {
                                    transaction.getRiskFlags().add(TransactionDecision.MERCHANT_ABORT);
                                    declinedError = true;
                                }
                            } else {
                                try {
                                    // The issuer TLV string is stored as the EMV tag names before
                                    // the risk-management request is built.
                                    transaction.setEmvTagNames(transaction.getIssuerTlvString());

                                    XPDERequest xpdeReq = XpdeRequestBuilder.createRiskManagementRequest(SessionHolder.current(), transaction);
                                    XPDEResponse xpdeResp = callWebMethod2(xpdeReq);
                                    transaction.setTerminalRiskManagementResponse2(xpdeResp);

                                    // Check the response in order to know if continue or stop execution.
                                    int retValue = analyzeTerminalRiskManagementResponse2(transaction, this.uiCallback);

                                    if (retValue > 0) {
                                        String[] valButtonLabels = {"OUI", "NON"};
                                        if (request.getType() == TransactionType.CREDIT) {
                                            UIRequest uiRequest = new UIRequest(ActionType.QUESTION,
                                                    "CREDIT ?",
                                                    30000L,
                                                    !SessionHolder.current().isSignatureRequired(cardType),
                                                    valButtonLabels,
                                                    MessageCode.CREDIT_QUESTION);
                                            String ans = this.uiCallback.postUIRequest(uiRequest);

                                            if (ans != null && ans.contentEquals(valButtonLabels[0])) {
                                                // A confirmed credit is authorised online only when
                                                // an online PIN is required; otherwise it goes
                                                // straight on to completion.
                                                if (transaction.isOnlinePinRequired()) {
                                                    uiCallback.postUIRequest(
                                                            new UIRequest(ActionType.MESSAGE,
                                                                    "AUTOR EN COURS",
                                                                    MessageCode.AUTOR_IN_PROGRESS));

                                                    transaction.setCryptogramTc(transaction.getTransactionDetailsTlvString());
                                                    XPDERequest xpdeRequest = XpdeRequestBuilder.createAuthorizationRequest(SessionHolder.current(), transaction);
                                                    XPDEResponse xpdeReps = callWebMethod2(xpdeRequest);
                                                    transaction.setAuthorizationResponse2(xpdeReps);
                                                    analyzeAuthorizationResponse3(transaction, this.uiCallback);
                                                }
                                            } else {
                                                transaction.getRiskFlags().add(TransactionDecision.MERCHANT_ABORT);
                                                declinedError = true;
                                            }
                                        } else if ((request.getType() == TransactionType.VOID
                                                || request.getType() == TransactionType.VOID3xCB) && confirmReversal(transaction) != 1) {
                                            transaction.getRiskFlags().add(TransactionDecision.MERCHANT_ABORT);
                                            declinedError = true;
                                        }
                                    } else if (retValue == 0) {
                                        declinedError = true;

                                        transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());
                                    } else {
                                        launchCompletion = false;
                                        declinedError = true;

                                        transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());
                                    }

                                    if (logger != null && logger.isLoggable(Level.INFO)) {
                                        logger.info("manageCardReaderMessage() Server transaction global status while doing CREDIT/VOID: " + transaction.getGlobalStatus());
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();

                                    technicalError = true;

                                    paused = true;

                                    transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());
                                }

                                if (!technicalError && !transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue())) {
                                    declinedError = true;
                                }
                            }
                        } else if (transaction.getRiskFlags().contains(TransactionDecision.FORCED_BEFORE_CALL)) {
                            transaction.setMatchIndex(0);
                        } else if (transaction.getMatchIndex() != 0 && transaction.getAuthorizationResponse() == null) {

                            boolean force = (manageChipForcingRefusedBeforeAutor2(transaction)) > 0;
                            if (force) {
                                transaction.setMatchIndex(0);
                            }

                        } else if (transaction.getMatchIndex() != 0 && transaction.getAuthorizationResponse() != null) {

                            boolean force = (manageChipForcingAfterAutor2(transaction)) > 0;
                            if (force) {
                                transaction.setMatchIndex(0);
                            }
                        }

                        // Sent only if Go Online has not already sent the NFC request for this
                        // transaction.
                        if (differedDebitBlocked && !transaction.isVoidRequested()) {
                            try {
                                int _tranType = 0;

                                if (request.getType() == TransactionType.DEBIT) {
                                    _tranType = 1;
                                    if (logger != null && logger.isLoggable(Level.ALL)) {
                                        logger.info("Transaction type: " + TransactionType.DEBIT);
                                    }
                                }
                                if (request.getType() == TransactionType.CREDIT) {
                                    _tranType = 2;

                                    if (logger != null && logger.isLoggable(Level.ALL)) {
                                        logger.info("Transaction type: " + TransactionType.CREDIT);
                                    }
                                }
                                if (request.getType() == TransactionType.VOID) {
                                    _tranType = 3;

                                    if (logger != null && logger.isLoggable(Level.ALL)) {
                                        logger.info("Transaction type: " + TransactionType.VOID);
                                    }
                                }

                                if (request.getType() == TransactionType.DEBIT3xCB) {
                                    _tranType = 6;
                                    if (logger != null && logger.isLoggable(Level.ALL)) {
                                        logger.info("Transaction type: " + TransactionType.DEBIT3xCB);
                                    }
                                }
                                if (request.getType() == TransactionType.VOID3xCB) {
                                    _tranType = 7;
                                    if (logger != null && logger.isLoggable(Level.ALL)) {
                                        logger.info("Transaction type: " + TransactionType.VOID3xCB);
                                    }
                                }

                                if (request.isForceCall()) {
                                    transaction.getRiskFlags().add(TransactionDecision.FORCED_ONLINE_MERCHANT);
                                }

                                // Same deferred-debit rule as in Go Online: only for DEBIT with
                                // DEBIT_DIFFERED equal to 1.
                                if (request.getType() == TransactionType.DEBIT) {
                                    String parVal = (String) SessionHolder.current().getParameters().get("DEBIT_DIFFERED");
                                    if ((parVal != null) && (parVal.contentEquals("1"))) {
                                        String[] valButtonLabels = {"ANNULER", "VALIDER"};
                                        UIRequest uiRequest = new UIRequest(ActionType.QUESTION,
                                                "DEBIT DIFFERE ?",
                                                60000L,
                                                false,
                                                valButtonLabels,
                                                MessageCode.DIFERRED_DEBIT);
                                        String ans = this.uiCallback.postUIRequest(uiRequest);

                                        if ((ans != null) && (ans.equalsIgnoreCase("VALIDER"))) {
                                            transaction.markApprovalPending(true);
                                        }
                                    }
                                }

                                XPDERequest xpdeReq = XpdeRequestBuilder.createNfcRequest(_tranType, request.getAmount(), request.getCurrency().getFraction(), request.getCurrency().getAlphaCode(), SessionHolder.current(), transaction);

                                XPDEResponse xpdeResp = callWebMethod2(xpdeReq);

                                transaction.setAuthorizationResponse2(xpdeResp);
                                transaction.markVoidRequested(true);

                                // Check the response in order to know if continue or stop execution.
                                analyzeOpenTransactionResponse2(transaction, this.uiCallback);
                                analyzeTerminalRiskManagementResponse2(transaction, this.uiCallback);
                                analyzeAuthorizationResponse3(transaction, this.uiCallback);

                                if (logger != null && logger.isLoggable(Level.INFO)) {
                                    logger.info("manageCardReaderMessage() Server transaction global status after ProcessNFC/Authorization 2: " + transaction.getGlobalStatus());
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                technicalError = true;

                                paused = true;

                                transaction.setStatus(StatusCodes.COMPLETION);

                                transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());

                                if (logger != null && logger.isLoggable(Level.INFO)) {
                                    logger.info("manageCardReaderMessage() " + ex);
                                }
                            }

                            if (!technicalError) {
                                if (logger != null && logger.isLoggable(Level.INFO)) {
                                    logger.info("manageCardReaderMessage() no technicalError");
                                }

                                if (differedDebitBlocked) {
                                    if (transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue())) {

                                        if (logger != null && logger.isLoggable(Level.INFO)) {
                                            logger.info("manageCardReaderMessage() NFC transaction SUCCESS");
                                        }

                                        if (transaction.getResultCode() == 0) // TRS_ACCEPTED.
                                        {
                                            if (logger != null && logger.isLoggable(Level.INFO)) {
                                                logger.info("manageCardReaderMessage() NFC transaction TRS_ACCEPTED");
                                            }

                                            // A server acceptance overrides a refusal the reader
                                            // reported earlier.
                                            if (transaction.getMatchIndex() != 0) {
                                                if (logger != null && logger.isLoggable(Level.WARNING)) {
                                                    logger.warning("The terminal had initially refused the transaction but then it has been accepted by the server");
                                                }

                                                transaction.setMatchIndex(0);
                                            }
                                        }
                                    } else {
                                        if (logger != null && logger.isLoggable(Level.INFO)) {
                                            logger.info("manageCardReaderMessage() NFC transaction not SUCCESS");
                                        }

                                        // Chip forcing.
                                        boolean force = false;

                                        // Forcing here covers only DEBIT and CAPTURE, not
                                        // DEBIT3xCB, and can turn the global status back to
                                        // SUCCESS.
                                        if (!declinedError) {
                                            if (request.getType() == TransactionType.DEBIT || request.getType() == TransactionType.CAPTURE) {
                                                if (transaction.getAuthorizationOutcome() != 1 && transaction.getAuthorizationResponse() != null) {
                                                    force = (manageChipForcingAfterAutor2(transaction)) > 0;
                                                    if (force) {
                                                        transaction.setMatchIndex(0);

                                                        transaction.setGlobalStatus(ResultEnumeration.SUCCESS.getValue());
                                                    }
                                                }
                                            }
                                        }

                                        if (!transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue())) {
                                            declinedError = true;

                                            transaction.setStatus(StatusCodes.COMPLETION);
                                        }
                                    }
                                } else {
                                    if (!transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue())) {
                                        declinedError = true;

                                        transaction.setStatus(StatusCodes.COMPLETION);
                                    } else {
                                        boolean force = false;

                                        if (!declinedError) {
                                            if (request.getType() == TransactionType.DEBIT || request.getType() == TransactionType.CAPTURE) {
                                                if (transaction.getMatchIndex() != 0 && transaction.getAuthorizationResponse() != null) {
                                                    force = (manageChipForcingAfterAutor2(transaction)) > 0;
                                                    if (force) {
                                                        transaction.setMatchIndex(0);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // A decline or technical error with matchIndex still 0 is set to 1 before
                        // the completion request is built, so the completion carries a non-zero
                        // matchIndex.
                        if (launchCompletion) {
                            if (declinedError || technicalError) {
                                if (transaction.getMatchIndex() == 0) {
                                    if (logger != null && logger.isLoggable(Level.ALL)) {
                                        logger.info("...");
                                    }

                                    transaction.setMatchIndex(1);
                                }
                            }

                            try {
                                XPDERequest xpdeReq = XpdeRequestBuilder.createCompletionRequest(SessionHolder.current(), transaction, request.getMerchantTransactionId());
                                XPDEResponse xpdeResp = callWebMethod2(xpdeReq);
                                transaction.setCompletionResponse(xpdeResp);

                                if (logger != null && logger.isLoggable(Level.INFO)) {
                                    logger.info("manageCardReaderMessage() Server transaction global status after Completion: " + transaction.getGlobalStatus());
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                technicalError = true;

                                paused = true;

                                transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());

                                // A timeout on the completion call also sets cardInserted.
                                if (ex instanceof SocketTimeoutException) {
                                    this.cardInserted = true;
                                }
                            }
                        }

                        if (!technicalError && !transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue())) {
                            declinedError = true;
                        }

                        // Return to terminal.
                        int emv_outcome = 0;

                        if (technicalError) {
                            emv_outcome = 3;
                        } else if (declinedError) {
                            emv_outcome = 3;
                        } else {
                            emv_outcome = 0;
                        }

                        // Reply order: prepared card data first. Non-debit types then get prepared
                        // ICC data, or nothing at all. Debit types get the completion frame. Send
                        // failures are logged and swallowed, so the method still returns true.
                        try {
                            if (transaction.getCardDataBytes() != null && transaction.getCardDataBytes().length > 0) {
                                byte[] data = FrameBuilder.wrapBytes(transaction.getCardDataBytes());
                                cardReader.sendMessage(data);
                            } else {
                                if (request.getType() != TransactionType.DEBIT
                                        && request.getType() != TransactionType.CAPTURE
                                        && request.getType() != TransactionType.DEBIT3xCB) {
                                    if (transaction.getIccDataBytes() != null && transaction.getIccDataBytes().length > 0) {
                                        byte[] data = FrameBuilder.wrapBytes(transaction.getIccDataBytes());
                                        cardReader.sendMessage(data);
                                    }
                                } else {
                                    cardReader.sendMessage(FrameBuilder.buildCompletionFrame(seq, emv_outcome));
                                }
                            }
                        } catch (Exception ex) {
                            if (logger != null && logger.isLoggable(Level.ALL)) {
                                logger.severe(new StringBuilder().append("An exception occurred during the complete transaction of the card reader: ").append(ex.getMessage()).toString());
                            }
                            ex.printStackTrace();
                        }
                        retVal = true;
                    }

                    break;
                }
                case 48: { // Terminate Transaction.

                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.info("Terminate Transaction received. Set global status to failed");
                    }

                    // Global status and matchIndex are set to failure before any branch, so every
                    // path through Terminate starts from a failed state.
                    transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());
                    transaction.setMatchIndex(1);

                    // The extra-tag request is sent once, guarded by completionRequested. With
                    // void reversal allowed or differedDebitBlocked set, it is sent whatever the
                    // status; otherwise only from INIT, OPEN, TERMINAL_RISK or ONLINE. When
                    // neither pass applies, the reader just gets the acknowledgement below.
                    if (!transaction.isCompletionRequested()
                            && (transaction.getStatus() == StatusCodes.INITIAL
                                || transaction.getStatus() == StatusCodes.OPEN
                                || transaction.getStatus() == StatusCodes.TERMINAL_RISK
                                || transaction.getStatus() == StatusCodes.ONLINE
                                || SessionHolder.current().isVoidReversalAllowed()
                                || differedDebitBlocked)) {

                        // Reason given by the card reader for terminating the transaction.
                        switch (TerminalFrameParser.getTerminateReason(msg)) {
                        // Reasons 1, 2, 3 and 18 show the invalid-card message; 1 and 2 also close
                        // the transaction. 14 shows the card-removed message and sets cardRemoved.
                        // 16 sets aidUnknown. 17 asks the blocked-card question with a single
                        // VALIDER button. Each plain message is followed by a one-second pause.
                        case 1:
                        case 2:
                            this.uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, "CARTE INVALIDE",
                                    MessageCode.INVALID_CARD));
                            HexCodec.sleep(1000);
                            transaction.setStatus(StatusCodes.COMPLETION);
                            break;
                        case 3:
                        case 18:
                            this.uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, "CARTE INVALIDE",
                                    MessageCode.INVALID_CARD));
                            HexCodec.sleep(1000);
                            break;
                        case 14:
                            this.uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, "CARTE ARRACHEE",
                                    MessageCode.CARD_REMOVED));
                            cardRemoved = true;
                            HexCodec.sleep(1000);
                            break;
                        case 16:
                            transaction.setStatus(StatusCodes.COMPLETION);
                            aidUnknown = true;
                            break;
                        case 17:
                            transaction.setStatus(StatusCodes.COMPLETION);
                            this.uiCallback.postUIRequest(new UIRequest(ActionType.QUESTION, "CARTE BLOQUEE", 30000L,
                                    false, validateLabels, MessageCode.BLOCKED_CARD));
                            break;
                        case 20:
                            transaction.setStatus(StatusCodes.COMPLETION);
                            break;
                        default:
                            break;
                        }

                        // The status ends as COMPLETION here whatever reason the reader gave.
                        transaction.setStatus(StatusCodes.COMPLETION);
                        transaction.setExtraTagNames(buildStatusString(transaction, request.getType()));
                        transaction.setCompletionRequested(true);
                        transaction.setTerminateData(msg.data);

                        byte[] data = FrameBuilder.buildListFrame(msgCode, seq, 2, transaction.getExtraTagNames());
                        cardReader.sendMessage(data);
                        break;
                    }

                    if (transaction.isCompletionRequested()) {
                        if (differedDebitBlocked) {
                            if (!transaction.isCvmDone()) {
                                transaction.setTerminateResponseData(msg.data);
                                ArrayList<TlvElement> lstTlv = parseSupplementary2(msg, transaction.getExtraTagNames(), transaction);
                                if (lstTlv != null) {
                                    transaction.setIssuerTlv(lstTlv);
                                }

                                transaction.setCryptogram(computeCryptogram(SessionHolder.current()));

                                transaction.markCvmDone(true);

                                byte[] data = FrameBuilder.buildListFrame(msgCode, seq, 2, transaction.getTerminalDataBytesList());
                                cardReader.sendMessage(data);
                                break;
                            }

                            // Once cvmDone is set, the answer is parsed with the terminal data
                            // list until an NFC response exists, and with the extra tag names
                            // after that.
                            if (transaction.getNfcResponse() == null) {
                                ArrayList<TlvElement> lstTlv = parseSupplementary2(msg, transaction.getTerminalDataBytesList(), transaction);
                                transaction.setPinBlockBytes(msg.data);
                                if (lstTlv != null) {
                                    transaction.setNfcTlv(lstTlv);
                                }
                            } else {
                                ArrayList<TlvElement> lstTlv = parseSupplementary2(msg, transaction.getExtraTagNames(), transaction);
                                transaction.setTerminateResponseData(msg.data);
                                if (lstTlv != null) {
                                    transaction.setIssuerTlv(lstTlv);
                                }
                            }
                        } else {
                            transaction.setTerminateResponseData(msg.data);
                            ArrayList<TlvElement> lstTlv = parseSupplementary2(msg, transaction.getExtraTagNames(), transaction);
                            if (lstTlv != null) {
                                transaction.setIssuerTlv(lstTlv);
                            }
                        }

                        // Completion is sent only if an open-transaction response was received.
                        // This call has no local catch, so a server failure leaves the method as
                        // an exception.
                        if (request != null && transaction.getOpenTransactionResponse() != null) {
                            XPDERequest xpdeReq = XpdeRequestBuilder.createCompletionRequest(SessionHolder.current(), transaction, request.getMerchantTransactionId());
                            XPDEResponse xpdeResp = callWebMethod2(xpdeReq);
                            transaction.setCompletionResponse(xpdeResp);

                            if (logger != null && logger.isLoggable(Level.INFO)) {
                                logger.info("manageCardReaderMessage() Server transaction global status after Terminate Completion: " + transaction.getGlobalStatus());
                            }
                        }
                    }

                    // A prepared card data copy replaces the acknowledgement frame when present.
                    if (transaction.getCardDataCopy() != null && transaction.getCardDataCopy().length > 0) {
                        byte[] data = FrameBuilder.wrapBytes(transaction.getCardDataCopy());
                        cardReader.sendMessage(data);
                    } else {
                        cardReader.sendMessage(FrameBuilder.buildAckFrame(seq));
                    }

                    retVal = true;
                    break;
                }
                case 49: { // Display message.

                    String msgN = TerminalFrameParser.getSubCode(msg);
                    UIRequest uiRequest = createUiRequest(msgN, transaction);
                    // createUiRequest may return null; the reader still gets its reply so the
                    // exchange continues.
                    if (uiRequest != null) uiCallback.postUIRequest(uiRequest);

                    byte[] data = FrameBuilder.buildQueryFrame(seq);
                    cardReader.sendMessage(data);
                    break;
                }
                case 52: { // Process Swiped Card.

                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.info("Process Swiped Card.");
                    }

                    boolean completionNeeded = true;
                    boolean refused = false;

                    // The first field is kept as track2Data and the second as pan. Both are added
                    // as hex under 0xDFE361 and 0xDFE362 inside the constructed tag 0xFFE364,
                    // whose length is the byte count of the encoded value.
                    String track2Data = TerminalFrameParser.getFirstUsField(msg);
                    String pan        = TerminalFrameParser.getSecondUsField(msg);
                    TlvData tagContainer = new TlvData();
                    tagContainer.addHex(0xDFE361, pan);
                    tagContainer.addHex(0xDFE362, track2Data);
                    TlvElement tagElement = new TlvElement();
                    tagElement.tag    = 0xFFE364;
                    tagElement.value = HexCodec.decode(tagContainer.toString());
                    tagElement.length  = tagElement.value.length;
                    transaction.setTerminalTlv(tagElement);

                    // The answer is kept only when it has exactly two ';' parts and the first is
                    // VALIDER, in any case. 'VALIDER;1234' stores '1234'; 'VALIDER;1234;9' stores
                    // nothing.
                    if (SessionHolder.current().isStanKeyEntryEnabled() && transaction.isOfflineAllowed()) {

                        // Entry of the last 4 digits of the PAN.
                        String[] stanCodeLabels = {"ANNULER", "VALIDER"};
                        UIRequest uiRequest2 = new UIRequest(ActionType.KEYS_ENTRY, "4 derniers chiffres du PAN ?", 30000L, false, stanCodeLabels, MessageCode.STAN_KEY_ENTRY);

                        String stanCode = this.uiCallback.postUIRequest(uiRequest2);
                        if ((stanCode != null) && (!stanCode.isEmpty())) {

                            String[] resp = stanCode.split(";");
                            if ((resp.length == 2) && (resp[0].equalsIgnoreCase("VALIDER"))) {
                                transaction.setReceiptLanguage(resp[1]);
                            }
                        }
                    }

                    String encryptedPin = TerminalFrameParser.getEncryptedPin(msg);
                    if ((encryptedPin != null)) {
                        String ksn = TerminalFrameParser.getAccountId(msg);
                        if (ksn == null) {
                            if (logger != null && logger.isLoggable(Level.ALL)) {
                                logger.info("PIN Online: encryptedPin found but no KSN !!!");
                            }
                        } else {
                            transaction.buildOnlinePin(encryptedPin, ksn);
                        }
                    }

                    // A credit or void that needs a signature refuses the swipe when
                    // getEncryptedMerchantCode returns null.
                    if ((request.getType() == TransactionType.CREDIT
                            || request.getType() == TransactionType.VOID
                            || request.getType() == TransactionType.VOID3xCB) && SessionHolder.current().isSignatureRequired(this.cardType)) {

                        byte[] signature = getEncryptedMerchantCode(seq);
                        if (signature == null) {
                            refused = true;
                        } else {
                            transaction.setDynamicAuthData(signature);
                        }
                    }

                    transaction.setIccRemainder(msg.data);

                    if (!refused) {
                        String[] valButtonLabels = {"OUI", "NON"};

                        if ((request.getType() == TransactionType.CREDIT)) {
                            UIRequest uiReq = new UIRequest(ActionType.QUESTION, "CREDIT ?", 30000L, !SessionHolder.current().isSignatureRequired(this.cardType), valButtonLabels, MessageCode.CREDIT_QUESTION);
                            String ans = this.uiCallback.postUIRequest(uiReq);
                            if (ans == null || !ans.contentEquals(valButtonLabels[0])) {
                                transaction.getRiskFlags().add(TransactionDecision.MERCHANT_ABORT);
                                refused = true;
                            }
                        } else if ((request.getType() == TransactionType.VOID
                                || request.getType() == TransactionType.VOID3xCB) && (confirmReversal(transaction)) != 1) {
                            transaction.getRiskFlags().add(TransactionDecision.MERCHANT_ABORT);
                            refused = true;
                        }
                    }

                    // Unlike Go Online, a manual authorisation result of 1 here skips the server
                    // call entirely and only flags FORCED_BEFORE_CALL.
                    if (!refused && transaction.isOnlinePinRequired()) {
                        if (manageManualAuth2(transaction) == 1) {
                            transaction.getRiskFlags().add(TransactionDecision.FORCED_BEFORE_CALL);
                        } else {
                            uiCallback.postUIRequest(
                                    new UIRequest(ActionType.MESSAGE,
                                            "AUTOR EN COURS",
                                            MessageCode.AUTOR_IN_PROGRESS));
                            try {
                                transaction.setStatus(StatusCodes.ONLINE);
                                XPDEResponse xpdeResp = callWebMethod2(XpdeRequestBuilder.createAuthorizationRequest(SessionHolder.current(), transaction));
                                transaction.setAuthorizationResponse2(xpdeResp);

                                if (logger != null && logger.isLoggable(Level.ALL)) {
                                    logger.info("Authorization global status: " + transaction.getGlobalStatus());
                                }

                                int autor = analyzeAuthorizationResponse2(transaction, this.uiCallback);
                                // 0 refuses. A negative result refuses and also skips the
                                // completion request.
                                if (autor <= 0) {
                                    if (autor == 0) {
                                        refused = true;
                                    } else {
                                        refused = true;
                                        completionNeeded = false;
                                    }
                                }
                            } catch (Exception ex) {
                                // A failed authorisation call refuses, but completion is still
                                // sent.
                                ex.printStackTrace();

                                refused = true;
                            }
                        }
                    }

                    // matchIndex is set before the completion request is built: 1 when refused, 0
                    // otherwise.
                    if (refused) {
                        transaction.setMatchIndex(1);
                    } else {
                        transaction.setMatchIndex(0);
                    }

                    if (completionNeeded) {
                        try {
                            transaction.setStatus(StatusCodes.COMPLETION);
                            XPDERequest xpdeRequest = XpdeRequestBuilder.createCompletionRequest(SessionHolder.current(), transaction, request.getMerchantTransactionId());
                            XPDEResponse xpdeResponse = callWebMethod2(xpdeRequest);

                            transaction.setCompletionResponse(xpdeResponse);

                            if (logger != null && logger.isLoggable(Level.ALL)) {
                                logger.info("Completion global status: " + transaction.getGlobalStatus());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();

                            refused = true;
                            transaction.setGlobalStatus(ResultEnumeration.ERROR.getValue());
                        }
                    }

                    // The final global status decides. Anything but SUCCESS refuses, including the
                    // case where completion was skipped after a refused authorisation.
                    if (!transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue())) {
                        refused = true;
                    }

                    // Return to terminal.
                    int emv_outcome = 0;
                    // The swipe path uses 1 for a refusal, where the chip paths use 3.
                    if (refused) {
                        emv_outcome = 1;
                    } else {
                        emv_outcome = 0;
                    }

                    try {
                        if (transaction.getCardDataBytes() != null && transaction.getCardDataBytes().length > 0) {
                            cardReader.sendMessage(FrameBuilder.wrapBytes(transaction.getCardDataBytes()));
                        } else {
                            cardReader.sendMessage(FrameBuilder.buildCodeFrame(seq, 0, emv_outcome));
                        }
                    } catch (Exception ex) {
                        if (logger != null && logger.isLoggable(Level.ALL)) {
                            logger.severe(new StringBuilder().append("An exception occurred during the complete transaction of the card reader: ").append(ex.getMessage()).toString());
                        }
                        ex.printStackTrace();
                    }
                    retVal = true;
                    break;
                }
                case 53: { // Get Swiped Transaction Data.

                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.info("Get Swiped Transaction Data.");
                    }

                    // Manual STAN entry for a void.
                    if ( (request.getType() == TransactionType.VOID || request.getType() == TransactionType.VOID3xCB) && SessionHolder.current().isStanKeyEntryEnabled() ) {
                        String[] stanCodeLabels = {"ANNULER", "VALIDER"};
                        UIRequest uiRequest2 = new UIRequest(ActionType.KEYS_ENTRY, "STAN ?", 30000L, false, stanCodeLabels, MessageCode.STAN_KEY_ENTRY);

                        String stanCode = this.uiCallback.postUIRequest(uiRequest2);
                        if ((stanCode == null) || (stanCode.isEmpty())) {
                            if (logger != null && logger.isLoggable(Level.ALL)) {
                                logger.info("STAN key entry: is null or empty");
                            }
                        } else {
                            if (logger != null && logger.isLoggable(Level.ALL)) {
                                logger.info("STAN key entry: " + stanCode);
                            }

                            String[] resp = stanCode.split(";");
                            if ((resp.length > 1) && (resp[0].equalsIgnoreCase(stanCodeLabels[1]))) {
                                transaction.setOfflineApproval(resp[1]);
                            }
                        }
                    }

                    transaction.setTrack2Data(TerminalFrameParser.getTrack2Data(msg));

                    String track2Data = TerminalFrameParser.getFirstUsField(msg);
                    String pan        = TerminalFrameParser.getSecondUsField(msg);
                    TlvData tagContainer = new TlvData();
                    tagContainer.addHex(0xDFE361, pan);
                    tagContainer.addHex(0xDFE362, track2Data);
                    TlvElement tagElement = new TlvElement();
                    tagElement.tag    = 0xFFE364;
                    tagElement.value = HexCodec.decode(tagContainer.toString());
                    tagElement.length  = tagElement.value.length;
                    transaction.setTerminalTlv(tagElement);

                    transaction.setCvmResults(msg.data);

                    try {
                        transaction.setStatus(StatusCodes.TERMINAL_RISK);

                        // One server call serves as both open transaction and risk management.
                        XPDERequest xpdeRequest = XpdeRequestBuilder.createTransactionRequest(SessionHolder.current(), transaction);
                        XPDEResponse xpdeResponse = callWebMethod2(xpdeRequest);
                        transaction.setOpenTransactionResponse2(xpdeResponse);
                        // The one response is stored as both the open-transaction and the
                        // risk-management answer.
                        transaction.setTerminalRiskManagementResponse2(xpdeResponse);

                        if (logger != null && logger.isLoggable(Level.INFO)) {
                            logger.info("manageCardReaderMessage() Server transaction global status after OpenTransactionAndTRM: " + transaction.getGlobalStatus());
                        }

                        // Check the response in order to know if continue or stop execution.
                        analyzeOpenTransactionResponse2(transaction, this.uiCallback);

                        // A negative result declines without completion. 0 declines and sends
                        // completion at once. A positive result continues unless the global status
                        // is not SUCCESS.
                        int riskResult = analyzeTerminalRiskResponse(transaction, this.uiCallback);
                        if (riskResult < 0) {
                            declinedError = true;
                            transaction.setForceOnline(false);
                            transaction.setStatus(StatusCodes.COMPLETION);
                        }
                        else if (riskResult == 0)
                        {
                            declinedError = true;

                            transaction.setStatus(StatusCodes.COMPLETION);

                            XPDERequest xpdeReq2 = XpdeRequestBuilder.createCompletionRequest(SessionHolder.current(), transaction, request.getMerchantTransactionId());
                            XPDEResponse xpdeResp = callWebMethod2(xpdeReq2);
                            transaction.setCompletionResponse(xpdeResp);

                            if (logger != null && logger.isLoggable(Level.ALL)) {
                                logger.info("Completion global status: " + transaction.getGlobalStatus());
                            }
                        }
                        else if (!transaction.getGlobalStatus().contentEquals(ResultEnumeration.SUCCESS.getValue()))
                        {
                            declinedError = true;
                            transaction.setForceOnline(false);
                            transaction.setStatus(StatusCodes.COMPLETION);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();

                        technicalError = true;

                        paused = true;

                        transaction.setStatus(StatusCodes.COMPLETION);
                        transaction.setForceOnline(false);
                    }

                    // Return to terminal.
                    int emv_outcome = 0;
                    if (technicalError) {
                        emv_outcome = 3;
                    } else if (declinedError) {
                        emv_outcome = 3;
                    } else {
                        emv_outcome = 0;
                    }

                    // Prepared EMV tag bytes replace the timed frame when present.
                    if (transaction.getEmvTagBytes() != null && transaction.getEmvTagBytes().length > 0) {
                        byte[] data = FrameBuilder.wrapBytes(transaction.getEmvTagBytes());
                        cardReader.sendMessage(data);
                    } else {
                        cardReader.sendMessage(FrameBuilder.buildTimedFrame(seq, emv_outcome, request.getAmount()));
                    }

                    break;
                }
                // Any other code ends the exchange with an exception.
                default: {

                    String message = "An unexpected message has been received - msg id: " + msgCode;

                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe(message);
                    }
                    throw new Exception(message);
                }
                }

                // True comes only from the second pass of 47, from 48 outside its first pass, and
                // from 52. Every other handled message returns false, so the transaction is not
                // finished yet. Every failure leaves the method as an exception.
                return retVal;
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }
}
