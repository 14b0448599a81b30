/*
 * Runs a card terminal's server-side work: transaction and reconciliation views, receipt and
 * report notifications, password reset and change, and closing payments, all sent through a
 * NepWebClient and reported back through UI callbacks. The public enqueue methods add requests to
 * requestQueue and wake the monitor, while processQueue, which has no body here, is meant to drain
 * the queue and call the protected process methods. The notification and view paths create
 * nepwebClient once, from the first request that reaches them, and reuse it afterwards.
 * processClosingRequest and buildTransactionResponse use that shared client's listener without
 * creating it, so a client has to exist before a closing request runs. View and notification
 * results go to extendedCallback, and password and transaction results go to the inherited
 * uiCallback.
 */
package com.sylavex;

import android.content.Context;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.callback.UIExtendedCallback;
import com.sylavex.common.client.controller.NepClient;
import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.client.model.SylavexRequest;
import com.sylavex.common.client.model.SylavexResponse;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.client.model.GetDataRequest;
import com.sylavex.common.client.model.GetDataResponse;
import com.sylavex.common.client.model.NotificationMode;
import com.sylavex.common.client.model.NotificationRequest;
import com.sylavex.common.client.model.Reconciliation;
import com.sylavex.common.client.model.Transaction;
import com.sylavex.common.client.model.ViewName;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Property;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResponseBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Row;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RowField;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.User;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

/**
 * Subclasses share one nepwebClient, one Android context and one extended callback across every
 * process method, and they inherit uiCallback from NepClient, which carries progress messages,
 * dialogs, login results and transaction results.
 */
public abstract class NepClientExtended extends NepClient {

    /** Button labels for key entry and confirmation dialogs */
    private static String VALIDATE_KEY = "VALIDER";
    /**
     * The cancel label is only offered in the reservation entry dialog; choosing it does not match
     * either accepted key, so askReservationReference returns null.
     */
    private static String CANCEL_KEY = "ANNULER";
    /**
     * The single-button set used by the QUESTION dialogs that the password reset and password
     * change flows show after the server replies.
     */
    private static String[] validateButtons = {VALIDATE_KEY};

    /** Queue of all incoming requests to be processed */
    protected List<SylavexRequest> requestQueue = Collections.synchronizedList(new ArrayList<SylavexRequest>());

    /** Sylavex Web Services client */
    protected NepWebClient nepwebClient;

    /** Application Callback extended */
    protected UIExtendedCallback extendedCallback;

    /**
     * Application Android context
     */
    protected Context context;

    /**
     * Has no body here. Each enqueue method calls notify() on this instance while it holds the
     * instance lock, so an implementation that waits on the same monitor is woken once for each
     * request added to requestQueue.
     */
    public abstract void processQueue();


    private synchronized List<String> getPairedDevices() {
        if(BufferingLogger.instance.isLoggable(Level.SEVERE)) {
            BufferingLogger.instance.severe("getPairedDevices() not done");
        }
        List<String> list = new ArrayList<>();
        list.add("Device@Device");
        return list;
    }
    private synchronized boolean sendPrintCommand() {
        if(BufferingLogger.instance.isLoggable(Level.SEVERE)) {
            BufferingLogger.instance.severe("sendPrintCommand() not done");
        }
        return false;
    }


    /**
     * Process notification request
     * @param notificationRequest notification to send
     * @param terminalId terminal identifier
     * @param languageCode language code
     */
    protected final void processNotificationRequest(NotificationRequest notificationRequest, String terminalId, String languageCode) {

        // Shows a progress message, makes sure a web client exists, parses the "object;id"
        // content, builds either a reprint request or a reconciliation report request, sends it
        // and folds the server result into SUCCESS or ERROR for sendNotificationEnded. Every step
        // that sets the error flag, and any exception, ends in the single fallback response at the
        // end of the method.
        if(BufferingLogger.instance.isLoggable(Level.INFO)) {
            BufferingLogger.instance.info("Processing notification request...");
        }

        // Collects failures from every branch so that only one failure response, carrying the
        // extended code 108, is produced after the try block.
        boolean error = false;
        // Only the two send branches assign the response; the result code and extended codes are
        // read from this variable afterwards.
        XPDEResponse response = null;

        try {

            // Without an extended callback there is nowhere to deliver a result, so no UI message
            // or network call is made; the fallback block checks the callback again and stays
            // silent in this case.
            if(this.extendedCallback == null) {
                if(BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                    BufferingLogger.instance.severe("The extended callback is null!");
                }
                error = true;
            }

            if(!error) {
                /** Display progress message */
                UIRequest uiRequest = new UIRequest(ActionType.MESSAGE,
                        "Envoi notification...", MessageCode.SENDING_NOTIFICATION);
                // The progress message goes through the inherited uiCallback before any network
                // work starts.
                uiCallback.postUIRequest(uiRequest);

                /* Create nepwebClient */
                if (this.nepwebClient == null) {
                    // Reached only while no shared client exists, so the URL list, load balancing
                    // algorithm and username of the first request reaching this code stay in force
                    // for every later request that reuses the client.
                    String[] nepwebUrlList = notificationRequest.getNepWebUrlList();
                    LoadBalancingAlgorithm loadBalancingAlgorithm = notificationRequest.getLoadBalancingAlgorithm();
                    // An empty URL list leaves nepwebClient null; the later read of its listener
                    // then throws, and the catch turns that into the code 108 response.
                    if (nepwebUrlList.length > 0) {
                        this.nepwebClient = new NepWebClient(
                                nepwebUrlList,
                                loadBalancingAlgorithm.code,
                                this.context,
                                true
                        );
                        // The context carries username, terminal identifier and language code,
                        // with its last three fields null; as the client's listener, it is handed
                        // to every request builder below.
                        TerminalAppContext settings = new TerminalAppContext(
                                notificationRequest.getUsername(),
                                terminalId,
                                languageCode,
                                null,
                                null,
                                null
                        );
                        this.nepwebClient.listener = settings;
                    }
                }

                /** Construct nepweb request */
                XPDERequest xpdeNotificationRequest = null;

                if (notificationRequest.getNotificationMode() == NotificationMode.EMAIL
                        || notificationRequest.getNotificationMode() == NotificationMode.SMS) {

                    // The content must split into exactly two parts, for example "transaction;0"
                    // or "reconciliation;57". String.split drops trailing empty parts, so
                    // "transaction;" gives one part and "a;b;c" gives three, and both fail the
                    // length check.
                    String[] content = notificationRequest.getNotificationContent().split(";");

                    if(content.length == 2) {

                        if(BufferingLogger.instance.isLoggable(Level.INFO)) {
                            BufferingLogger.instance.info("Content: " + notificationRequest.getNotificationContent());
                        }

                        // EMAIL becomes 1 and SMS becomes 2; the number goes unchanged into
                        // whichever request builder runs below.
                        int noticationMode = notificationRequest.getNotificationMode() == NotificationMode.EMAIL ? 1 : 2;

                        String objectName = content[0];
                        String transactionId = content[1];

                        // The object name is compared ignoring case, so "Transaction" and
                        // "TRANSACTION" both take this branch.
                        if (objectName.equalsIgnoreCase("transaction")) {

                            // "0" designates the last transaction
                            if (transactionId.contentEquals("0")) {

                                // A fresh PaymentTransaction is used only to carry data: the
                                // contact goes into operatorId for the builder, which also
                                // receives the shared client's listener as context.
                                PaymentTransaction lastPayment = new PaymentTransaction();
                                lastPayment.operatorId = notificationRequest.getNotificationContact();
                                // createReprintLastTransactionRequest receives only the context and a
                                // PaymentTransaction, so the notification mode travels in
                                // retryCount.
                                lastPayment.retryCount = noticationMode;

                                // Builds a reprint request for the last transaction from the
                                // shared context and the carrier object; no transaction identifier
                                // or token is passed on this path.
                                xpdeNotificationRequest = XpdeRequestBuilder.createReprintLastTransactionRequest(
                                        this.nepwebClient.listener,
                                        lastPayment
                                );

                            } else {

                                // For any identifier other than "0", the reprint request names the
                                // transaction directly and carries the username, permanent token,
                                // contact address and the mode number.
                                xpdeNotificationRequest = XpdeRequestBuilder.createReprintRequest(
                                        transactionId,
                                        notificationRequest.getUsername(),
                                        notificationRequest.getPermanentToken(),
                                        notificationRequest.getNotificationContact(),
                                        noticationMode,
                                        this.nepwebClient.listener
                                );
                            }

                            // The send runs inside the try, so a network or parsing failure
                            // reaches the catch and becomes the code 108 response.
                            response = this.nepwebClient.send(xpdeNotificationRequest);

                        } else if (objectName.equalsIgnoreCase("reconciliation")) {

                            // For reconciliations the second part of the content is the
                            // reconciliation identifier, and the report request takes the same
                            // arguments as a transaction reprint.
                            xpdeNotificationRequest = XpdeRequestBuilder.createReconciliationReportRequest(
                                    transactionId,
                                    notificationRequest.getUsername(),
                                    notificationRequest.getPermanentToken(),
                                    notificationRequest.getNotificationContact(),
                                    noticationMode,
                                    this.nepwebClient.listener
                            );

                            response = this.nepwebClient.send(xpdeNotificationRequest);

                        } else {
                            // Any object name other than the two handled above is only logged and
                            // flagged; nothing is sent.
                            if(BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                                BufferingLogger.instance.severe("The following object is not supported: " + objectName);
                            }
                            error = true;
                        }
                    } else {
                        // Content with a part count other than two is logged here and no request
                        // is built.
                        if(BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                            BufferingLogger.instance.severe("The content has an incorrect format :" + notificationRequest.getNotificationContent());
                        }
                    }

                } else {
                    if(BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                        BufferingLogger.instance.severe("The following notification mode is not supported: " + notificationRequest.getNotificationMode());
                    }
                    error = true;
                }

                // The server result is reduced to two outcomes: a case-insensitive match with
                // SUCCESS gives SUCCESS and any other code gives ERROR, while the extended result
                // codes are passed through unchanged.
                String resultCode = XpdeRequestBuilder.getResultCode(response);
                List<Integer> extendedResultList = XpdeRequestBuilder.getExtendedResultCodes(response);
                SylavexResponse nepResponse;
                if (resultCode.equalsIgnoreCase(ResultEnumeration.SUCCESS.value)) {
                    nepResponse = new SylavexResponse(ResultEnumeration.SUCCESS.value, extendedResultList);
                } else {
                    nepResponse = new SylavexResponse(ResultEnumeration.ERROR.value, extendedResultList);
                }
                // The response is delivered here only when no branch above flagged an error; a
                // flagged error instead goes through the single fallback response below, so the
                // callback receives one response.
                if (!error) {
                    this.extendedCallback.sendNotificationEnded(nepResponse);
                }
            }
        } catch (Exception e) {
            error = true;
            if(BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                BufferingLogger.instance.severe("processNotificationRequest(): Exception " + e);
            }
            e.printStackTrace();
        }

        // Covers every flagged failure and every caught exception.
        if(error) {
            // The fallback response always holds ERROR with the one extended code 108, whichever
            // step failed.
            List<Integer> extendedResultList = new ArrayList<Integer>(1);
            extendedResultList.add(Integer.valueOf(108));
            SylavexResponse nepResponse = new SylavexResponse(ResultEnumeration.ERROR.value, extendedResultList);
            // When the callback itself was missing, the failure is only logged and no response is
            // delivered.
            if (this.extendedCallback != null) {
                this.extendedCallback.sendNotificationEnded(nepResponse);
            }
        }
    }

    /**
     * Queue transactions list request
     * @param posRequest request to queue
     */
    public synchronized void getTransactionList(GetDataRequest posRequest) {
        // Logged at SEVERE without the isLoggable guard that most other log calls here use.
        BufferingLogger.instance.severe("getTransactionList()");
        // A non-empty queue is only logged; the request is still appended, so several requests can
        // wait in the queue at the same time.
        if(!requestQueue.isEmpty()) {
            if(BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                BufferingLogger.instance.severe("[NepClientExtended] - getTransactionList() there is already a request in the list!!!");
            }
        }
        // The method is synchronized on this instance, which notify() needs: calling notify()
        // without holding the monitor throws IllegalMonitorStateException.
        this.requestQueue.add(posRequest);
        // Wakes one thread waiting on this instance, if there is one.
        this.notify();
    }

    /**
     * Queue transaction request
     * @param posRequest request to queue
     */
    public synchronized void getTransaction(GetDataRequest posRequest) {
        // Queues the same GetDataRequest type as getTransactionList. Which callback later fires
        // depends on the view name and the object identifier in the request, through
        // deliverGetDataResult, and not on which of these enqueue methods was called.
        BufferingLogger.instance.severe("getTransaction()");
        if(!requestQueue.isEmpty()) {
            if(BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                BufferingLogger.instance.severe("[NepClientExtended] - getTransaction() there is already a request in the list!!!");
            }
        }
        // Added under the instance lock; requestQueue is also a synchronized list, so single add
        // and remove calls are atomic on their own as well.
        this.requestQueue.add(posRequest);
        this.notify();
    }

    /**
     * Queue reconciliations list request
     * @param posRequest request to queue
     */
    public synchronized void getReconciliationList(GetDataRequest posRequest) {
        // Same queueing steps as the transaction variants; the reconciliation view name in the
        // request is what later selects reconciliation parsing.
        BufferingLogger.instance.severe("getReconciliationList()");
        if(!requestQueue.isEmpty()) {
            if(BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                BufferingLogger.instance.severe("[NepClientExtended] - getReconciliationList() there is already a request in the list!!!");
            }
        }
        // Appended in arrival order behind any request already queued.
        this.requestQueue.add(posRequest);
        this.notify();
    }

    /**
     * Queue reconciliation request
     * @param posRequest request to queue
     */
    public synchronized void getReconciliation(GetDataRequest posRequest) {
        // A request holding an object identifier comes back through getReconciliationEnded, and
        // one without through getReconciliationListEnded.
        BufferingLogger.instance.severe("getReconciliation()");
        if(!requestQueue.isEmpty()) {
            if(BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                BufferingLogger.instance.severe("[NepClientExtended] - getReconciliation() there is already a request in the list!!!");
            }
        }
        // The notify() below needs the monitor held by this synchronized method.
        this.requestQueue.add(posRequest);
        this.notify();
    }

    /**
     * Queue notification request
     * @param notificationRequest request to queue
     */
    public synchronized void sendNotification(NotificationRequest notificationRequest) {
        // Logged at SEVERE whatever the current log level.
        BufferingLogger.instance.severe("sendNotification()");
        if(!requestQueue.isEmpty()) {
            if(BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                BufferingLogger.instance.severe("[NepClientExtended] - sendNotification() there is already a request in the list!!!");
            }
        }
        // Notification requests share the queue with GetDataRequest items, so processQueue has to
        // tell them apart by type.
        this.requestQueue.add(notificationRequest);
        // Wakes one waiting thread, as the other enqueue methods do.
        this.notify();
    }

    /**
     * Process get request
     * @param posRequest - Application Pos request
     * @param terminalId terminal identifier
     * @param languageCode language code
     */
    protected final void processGetRequest(GetDataRequest posRequest, String terminalId, String languageCode) {

        // Runs one view query. It checks the callback, shows a loading message, creates the shared
        // client if needed, turns the filter into paging and period values, picks the view menu,
        // sends the view request, parses rows, and for a single object fetches its ticket or
        // report as well. The result then goes through deliverGetDataResult.
        if (BufferingLogger.instance.isLoggable(Level.INFO)) {
            BufferingLogger.instance.info("Processing get request...");
        }

        // Any flagged failure ends in one ERROR response with code 108, routed through the same
        // callback a successful result would use.
        boolean error = false;
        // A missing extended callback skips all work; the fallback block checks it again, so
        // nothing is delivered.
        if (this.extendedCallback == null) {
            if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                BufferingLogger.instance.severe("The extended callback is null!");
            }
            error = true;
        }

        if (!error) {
            /** Display loading data */
            UIRequest uiRequest = new UIRequest(ActionType.MESSAGE,
                    "Loading data...", MessageCode.LOADING_DATA);
            // Shown through the inherited uiCallback before any network work.
            uiCallback.postUIRequest(uiRequest);

            // Unlike the notification path, the URL list is read before the client check, so an
            // empty list always ends in the code 108 response, even when a client already exists.
            String[] nepwebUrlList = posRequest.getNepWebUrlList();
            LoadBalancingAlgorithm loadBalancingAlgorithm = posRequest.getLoadBalancingAlgorithm();
            if (nepwebUrlList.length > 0) {
                /* Create nepwebClient */
                if (this.nepwebClient == null) {
                    // Created only once; later requests reuse it together with the username set in
                    // its listener by this first request.
                    this.nepwebClient = new NepWebClient(
                            nepwebUrlList,
                            loadBalancingAlgorithm.code,
                            this.context,
                            true
                    );
                    // The language code fills the third slot of the context here; the last three
                    // fields stay null.
                    TerminalAppContext settings = new TerminalAppContext(
                            posRequest.getUsername(),
                            terminalId,
                            languageCode,
                            null,
                            null,
                            null
                    );
                    this.nepwebClient.listener = settings;
                }

                // Everything from here to the send is inside one try, so a missing filter period,
                // an out-of-range table index, a null response or a parse failure all end in the
                // code 108 response.
                try {
                    // The four values hold, in order, page, items per page, period count and
                    // period unit, and they are passed to the view request in a different order
                    // further down.
                    int stripeReading = -1;
                    int terminalReading = -1;
                    int userReading = -1;
                    int cardPaymentAppRid = -1;

                    // Without a filter, all four values stay -1 and are sent to the server as -1.
                    if (posRequest.getRequestFilter() != null) {
                        // The page number taken from the request filter.
                        stripeReading = posRequest.getRequestFilter().getPage();
                        // The number of items per page.
                        terminalReading = posRequest.getRequestFilter().getPerPage();
                        // How many period units to look back, for example 7 with a day unit.
                        userReading = posRequest.getRequestFilter().getPeriodCount();
                        // The period unit goes as 1 hour, 2 day, 3 month. A filter without a time
                        // period throws here, and the catch sets error.
                        switch (EntryModeMap.cardCodes[posRequest.getRequestFilter().getTimePeriod().ordinal()]) {
                            // Only table values 1, 2 and 3 set the unit; any other value leaves
                            // cardPaymentAppRid at -1.
                            case 1:
                                cardPaymentAppRid = 1;
                                break;
                            case 2:
                                cardPaymentAppRid = 2;
                                break;
                            case 3:
                                cardPaymentAppRid = 3;
                                break;
                        }
                    }

                    // Stays null when the table gives neither 1 nor 2, and a null menu identifier
                    // is then passed to the request builder as is.
                    String menuId = null;
                    // The transaction view selects "View_Transaction" and the reconciliation view
                    // "View_Session".
                    switch (EntryModeMap.pinCodes[posRequest.getViewName().ordinal()]) {
                        case 1:
                            menuId = "View_Transaction";
                            break;
                        case 2:
                            menuId = "View_Session";
                            break;
                    }

                    // A null identifier asks for a list; any non-null identifier asks for one
                    // object.
                    String objectId = posRequest.getObjectIdentifier();
                    // An object identifier of "-1" is not requested from the server
                    boolean isTest = false;
                    if (objectId != null) {

                        if (BufferingLogger.instance.isLoggable(Level.INFO)) {
                            BufferingLogger.instance.info("objectIdentifier: " + objectId);
                        }

                        // Compared ignoring case; the flag skips the server entirely and the
                        // request is reported as a failure with code 108.
                        if (objectId.equalsIgnoreCase("-1")) {
                            isTest = true;
                        }
                    }

                    if (!isTest) {
                        // Argument order is username, permanent token, menu, period count, period
                        // unit, page, items per page, object. For example, page 2 with 20 per page
                        // over 7 days gives period count 7, the day unit, page 2, 20 per page.
                        XPDERequest xpdeTransactionRequest = XpdeRequestBuilder.createViewRequest(
                                posRequest.getUsername(),
                                posRequest.getPermanentToken(),
                                menuId,
                                userReading,
                                cardPaymentAppRid,
                                stripeReading,
                                terminalReading,
                                objectId
                        );
                        // First round trip; for a single object a second one follows below.
                        XPDEResponse xpdeResponse = this.nepwebClient.send(xpdeTransactionRequest);

                        // The response starts with the view request's own result and extended
                        // codes; a failing follow-up request can replace them.
                        String resultCode = XpdeRequestBuilder.getResultCode(xpdeResponse);
                        List<Integer> extendedResultList = XpdeRequestBuilder.getExtendedResultCodes(xpdeResponse);
                        GetDataResponse resp = new GetDataResponse(resultCode, extendedResultList);
                        // The view name decides which parser runs; any other view gets a response
                        // holding only the status codes.
                        if (posRequest.getViewName() == ViewName.Transaction_View) {
                            // Null when the response has no data body; the ticket follow-up below
                            // then does not run.
                            List<Transaction> transactions = parseTransactionList(xpdeResponse);
                            resp.setTransactionList(transactions);
                            if (transactions != null) {
                                // A single transaction gets its tickets as well
                                if (transactions.size() == 1 && objectId != null) {
                                    // The ticket follow-up sends no contact and mode -1, unlike
                                    // the notification path, which passes a contact and mode 1 or
                                    // 2.
                                    XPDERequest xpdeReprintRequest = XpdeRequestBuilder.createReprintRequest(
                                            objectId,
                                            posRequest.getUsername(),
                                            posRequest.getPermanentToken(),
                                            null,
                                            -1,
                                            this.nepwebClient.listener
                                    );

                                    // Second round trip on the same shared client.
                                    XPDEResponse xpdeReprintResponse = this.nepwebClient.send(xpdeReprintRequest);

                                    String resultReprintCode = XpdeRequestBuilder.getResultCode(xpdeReprintResponse);
                                    List<Integer> extendedResultReprintList = XpdeRequestBuilder.getExtendedResultCodes(xpdeReprintResponse);

                                    // A failing follow-up replaces the global status with its own
                                    // code and appends its extended codes to the view's list, so
                                    // the caller sees both sets: for example view codes [] and
                                    // follow-up codes [5] give [5].
                                    if (!resultReprintCode.equalsIgnoreCase(ResultEnumeration.SUCCESS.value)) {
                                        resp.setGlobalStatus(resultReprintCode);
                                        if (extendedResultList != null) {
                                            extendedResultList.addAll(extendedResultReprintList);
                                            resp.setExtendedResultList(extendedResultList);
                                        } else {
                                            resp.setExtendedResultList(extendedResultReprintList);
                                        }
                                    }

                                    // Tickets are filled even when the reprint failed. In that
                                    // case they are usually set to null by
                                    // fillTicketsFromDuplicateResponse.
                                    Transaction transactionDetails = transactions.get(0);
                                    fillTicketsFromDuplicateResponse(xpdeReprintResponse, transactionDetails);
                                }
                            }
                        } else if (posRequest.getViewName() == ViewName.Reconciliation_View) {
                            // Parsed the same way as transactions, with the reconciliation row
                            // fields; null when the response has no data body.
                            List<Reconciliation> receipts = parseReconciliationList(xpdeResponse);
                            resp.setReconciliationList(receipts);
                            if (receipts != null) {

                                // A single reconciliation gets its report as well
                                if (receipts.size() == 1 && objectId != null) {
                                    // Same shape as the ticket follow-up: no contact, mode -1, and
                                    // the object identifier as reconciliation identifier.
                                    XPDERequest xpdeReconciliationRequest = XpdeRequestBuilder.createReconciliationReportRequest(
                                            objectId,
                                            posRequest.getUsername(),
                                            posRequest.getPermanentToken(),
                                            null,
                                            -1,
                                            this.nepwebClient.listener
                                    );

                                    // Second round trip for the report of the single
                                    // reconciliation.
                                    XPDEResponse xpdeReconciliationResponse = this.nepwebClient.send(xpdeReconciliationRequest);

                                    String resultReprintCode = XpdeRequestBuilder.getResultCode(xpdeReconciliationResponse);
                                    List<Integer> extendedResultReprintList = XpdeRequestBuilder.getExtendedResultCodes(xpdeReconciliationResponse);

                                    // A failed report request replaces the status and merges its
                                    // extended codes in the same way as the ticket follow-up.
                                    if (!resultReprintCode.equalsIgnoreCase(ResultEnumeration.SUCCESS.value)) {
                                        resp.setGlobalStatus(resultReprintCode);
                                        if (extendedResultList != null) {
                                            extendedResultList.addAll(extendedResultReprintList);
                                            resp.setExtendedResultList(extendedResultList);
                                        } else {
                                            resp.setExtendedResultList(extendedResultReprintList);
                                        }
                                    }

                                    // The only reconciliation of the list receives the decoded
                                    // print output as its report.
                                    Reconciliation receiptInfo = receipts.get(0);
                                    String printOutput = null;
                                    // Either a missing body or a missing print output leaves the
                                    // report null; the null is still written, replacing any
                                    // earlier value.
                                    if(xpdeReconciliationResponse.responseBody != null) {
                                        if(xpdeReconciliationResponse.responseBody.printOutput != null) {
                                            printOutput = new String(xpdeReconciliationResponse.responseBody.printOutput.decodeTicket());
                                        }
                                    }

                                    receiptInfo.setReport(printOutput);
                                }
                            }
                        }
                        // Reached after a completed query whatever its status; the status and
                        // extended codes in resp tell success from failure.
                        deliverGetDataResult(posRequest, resp);
                    } else {
                        // The "-1" identifier reaches the fallback response.
                        error = true;
                    }
                } catch (Exception e) {
                    // Catches every failure in the query, including runtime exceptions thrown by
                    // the parsers.
                    error = true;
                    e.printStackTrace();
                }
            } else {
                // No URL to send to, so the request ends as a failure.
                error = true;
            }
        }

        // The fallback response uses the same routing as a normal result, so the caller hears back
        // on the callback that matches its request kind.
        if (error) {
            List<Integer> extendedResultList = new ArrayList<Integer>(1);
            // The single extended code on every failure path of this method.
            extendedResultList.add(Integer.valueOf(108));
            GetDataResponse resp = new GetDataResponse(ResultEnumeration.ERROR.value, extendedResultList);
            // Checked again because a missing callback is itself one of the failure causes.
            if (this.extendedCallback != null) {
                deliverGetDataResult(posRequest, resp);
            }
        }
    }

    /**
     * Hands a view result to the extended callback: a request with an object identifier asks for
     * one transaction or reconciliation, one without asks for the list.
     */
    private void deliverGetDataResult(GetDataRequest request, GetDataResponse response) {
        // Any non-null identifier counts as a single-object request, including the "-1" value. A
        // view name other than the two handled here gets no callback at all.
        boolean single = request.getObjectIdentifier() != null;
        if (request.getViewName() == ViewName.Transaction_View) {
            if (single) {
                this.extendedCallback.getTransactionEnded(response);
            } else {
                this.extendedCallback.getTransactionListEnded(response);
            }
        } else if (request.getViewName() == ViewName.Reconciliation_View) {
            if (single) {
                this.extendedCallback.getReconciliationEnded(response);
            } else {
                this.extendedCallback.getReconciliationListEnded(response);
            }
        }
    }

    /**
     * Parse the transaction rows of a view response
     * @param xpdeResponse view response
     * @return transaction list or null if the response holds no data
     */
    private static List<Transaction> parseTransactionList(XPDEResponse xpdeResponse) {

        // Stays null when the response has no data response or no body; callers treat null as no
        // data.
        List<Transaction> transactionList = null;
        String val;

        // The response and its body must be non-null, because the body is dereferenced without a
        // check; a failure here is caught by processGetRequest.
        ResponseBody responseBody = xpdeResponse.responseBody;
        if (responseBody.getDataResponse != null) {
            if (responseBody.getDataResponse.body != null) {
                // One Transaction per row in row order, added even when none of its fields is
                // recognized.
                List<Row> rows = responseBody.getDataResponse.body.rowList;
                transactionList = new ArrayList<Transaction>(rows.size());
                for (Row row: rows) {
                    Transaction transactionDetails = new Transaction();
                    // Field identifiers are matched ignoring case, unknown identifiers are
                    // ignored, and a repeated identifier in the same row overwrites the earlier
                    // value, so the last one wins.
                    for (RowField rowField: row.fieldList) {
                        if (rowField.id.equalsIgnoreCase("merchantTransactionIdentifier")) {
                            if (rowField.val != null && !rowField.val.isEmpty()) {
                                val = rowField.val;
                                transactionDetails.setIdentifier(val);
                                if (transactionDetails.getIdentifier() == null || transactionDetails.getIdentifier().isEmpty()) {
                                    transactionDetails.setIdentifier("-1");
                                }
                            }
                        }

                        // Null and empty values are skipped for every field, leaving the matching
                        // property unset.
                        if (rowField.id.equalsIgnoreCase("transactionType")) {
                            if (rowField.val != null && !rowField.val.isEmpty()) {
                                val = rowField.val;
                                transactionDetails.setType(val);
                            }
                        }

                        // Kept as display text, separate from the numeric amount parsed below.
                        if (rowField.id.equalsIgnoreCase("transactionAmountFormated")) {
                            if (rowField.val != null && !rowField.val.isEmpty()) {
                                val = rowField.val;
                                transactionDetails.setAmountAlpha(val);
                            }
                        }

                        if (rowField.id.equalsIgnoreCase("transactionStatus")) {
                            if (rowField.val != null && !rowField.val.isEmpty()) {
                                val = rowField.val;
                                transactionDetails.setStatus(val);
                            }
                        }

                        // The local date and time are stored as the server sends them, without
                        // parsing.
                        if (rowField.id.equalsIgnoreCase("transactionAppliLocalTime")) {
                            if (rowField.val != null && !rowField.val.isEmpty()) {
                                val = rowField.val;
                                transactionDetails.setDateTime(val);
                            }
                        }

                        if (rowField.id.equalsIgnoreCase("login")) {
                            if (rowField.val != null && !rowField.val.isEmpty()) {
                                val = rowField.val;
                                transactionDetails.setUserLogin(val);
                            }
                        }

                        if (rowField.id.equalsIgnoreCase("scheme")) {
                            if (rowField.val != null && !rowField.val.isEmpty()) {
                                val = rowField.val;
                                transactionDetails.setScheme(val);
                            }
                        }

                        // The terminal column fills the terminal serial number.
                        if (rowField.id.equalsIgnoreCase("terminal")) {
                            if (rowField.val != null && !rowField.val.isEmpty()) {
                                val = rowField.val;
                                transactionDetails.setTerminalSerialNumber(val);
                            }
                        }

                        // The realisation mode column fills the detailed status.
                        if (rowField.id.equalsIgnoreCase("realisationMode")) {
                            if (rowField.val != null && !rowField.val.isEmpty()) {
                                val = rowField.val;
                                transactionDetails.setDetailedStatus(val);
                            }
                        }

                        // The upload status column fills the reconciliation status.
                        if (rowField.id.equalsIgnoreCase("transactionUploadStatus")) {
                            if (rowField.val != null && !rowField.val.isEmpty()) {
                                val = rowField.val;
                                transactionDetails.setReconciliationStatus(val);
                            }
                        }

                        // The numeric amount must parse as a long, for example "1250" gives 1250
                        // minor units; non-numeric text throws NumberFormatException, which aborts
                        // the whole list and is reported as code 108 by the caller.
                        if (rowField.id.equalsIgnoreCase("transactionAmount")) {
                            if (rowField.val != null && !rowField.val.isEmpty()) {
                                val = rowField.val;
                                long timeStamp = Long.parseLong(val);
                                transactionDetails.setAmountInCents(timeStamp);
                            }
                        }

                        // Only "EUR", ignoring case, sets a currency, with two decimals and the
                        // ISO 4217 numeric code 978; any other currency leaves it unset.
                        if (rowField.id.equalsIgnoreCase("transactionCurrencyAlpha")) {
                            if (rowField.val != null && !rowField.val.isEmpty()) {
                                if (rowField.val.equalsIgnoreCase("EUR")) {
                                    Currency currency = new Currency(rowField.val, 2, 978);
                                    transactionDetails.setCurrency(currency);
                                }
                            }
                        }
                    }
                    // Added after all fields of the row have been read.
                    transactionList.add(transactionDetails);
                }
            }
        }

        // The list size is logged only at INFO level or finer.
        if(BufferingLogger.instance.isLoggable(Level.INFO)) {
            if(transactionList != null) {
                BufferingLogger.instance.info("Transaction list size : " + transactionList.size());
            } else {
                BufferingLogger.instance.info("Transaction list is null");
            }
        }

        return transactionList;
    }

    /**
     * Fill tickets from duplicate response
     * @param xpdeResponse duplicate response
     * @param transactionDetails transaction to fill
     */
    private static void fillTicketsFromDuplicateResponse(XPDEResponse xpdeResponse, Transaction transactionDetails) {

        // Both values start null and are written to the transaction at the end whatever happens,
        // so a missing body, empty data list, empty tags or a parse error replace any earlier
        // tickets.
        String aidTagsStr = null;
        String reference = null;

        /** Checking response object */
        ResponseBody responseBody = xpdeResponse.responseBody;
        if (responseBody != null) {

            // An empty or null list leaves both tickets null.
            TransactionData transactionDataSafe = (responseBody.transactionDataList != null && !responseBody.transactionDataList.isEmpty()) ? responseBody.transactionDataList.get(0) : null;
            if (transactionDataSafe != null) {

                // The application tags are TLV text parsed by TlvData; each element is inspected
                // in order, and a later element with the same tag overwrites an earlier one.
                String aiTags = transactionDataSafe.appTags;
                if (aiTags != null && !aiTags.isEmpty()) {

                    try {

                        /** Tags */
                        TlvData tlvData = new TlvData(aiTags);
                        for (TlvElement tlvElement: tlvData) {

                            // Element values are hex text: they are decoded to bytes and turned
                            // into a String with the platform default charset. A null result from
                            // HexCodec.decode leaves the ticket as it was.
                            switch (tlvElement.tag) {
                                // This tag fills the customer ticket.
                                case 14672663:
                                    byte[] authCode = tlvElement.value;
                                    byte[] authCodeArray = HexCodec.decode(new String(authCode));
                                    if (authCodeArray != null) {
                                        aidTagsStr = new String(authCodeArray);
                                    }
                                    break;
                                case 14672664:
                                    byte[] cheadInfo0 = tlvElement.value;
                                    byte[] cheadInfo0Array = HexCodec.decode(new String(cheadInfo0));
                                    if (cheadInfo0Array != null) {
                                        new String(cheadInfo0Array);
                                    }
                                    break;
                                // This tag fills the handwritten ticket.
                                case 14672755:
                                    byte[] cheadInfo1 = tlvElement.value;
                                    byte[] cheadInfo1Array = HexCodec.decode(new String(cheadInfo1));
                                    if (cheadInfo1Array != null) {
                                        reference = new String(cheadInfo1Array);
                                    }
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        BufferingLogger.instance.info("fillTicketsFromDuplicateResponse() " + e);
                    }
                }
            }
        }

        // Written outside the checks above, so both setters run on every call.
        transactionDetails.setCustomerTicket(aidTagsStr);
        transactionDetails.setHandwrittenTicket(reference);
    }

    /**
     * Set the print output of a response as reconciliation reference
     * @param xpdeResponse reconciliation report response
     * @param receiptInfo reconciliation to fill
     */
    private static void setPrintOutput(XPDEResponse xpdeResponse, Reconciliation receiptInfo) {

        // Turns the decoded print output into a String with the platform default charset; a
        // missing body or print output sets the report to null.
        String printOutput = null;
        if(xpdeResponse.responseBody != null) {
            if(xpdeResponse.responseBody.printOutput != null) {
                printOutput = new String(xpdeResponse.responseBody.printOutput.decodeTicket());
            }
        }
        receiptInfo.setReport(printOutput);
    }

    /**
     * Parse the reconciliation rows of a view response
     * @param xpdeResponse view response
     * @return reconciliation list or null if the response holds no data
     */
    private static List<Reconciliation> parseReconciliationList(XPDEResponse xpdeResponse) {

        // Stays null when the response has no data response or no body.
        List<Reconciliation> receiptList = null;

        // As in the transaction parser, the body must be non-null.
        ResponseBody responseBody = xpdeResponse.responseBody;
        if (responseBody.getDataResponse != null) {
            if (responseBody.getDataResponse.body != null) {

                // One Reconciliation per row, in row order.
                List<Row> rows = responseBody.getDataResponse.body.rowList;
                receiptList = new ArrayList<Reconciliation>(rows.size());
                for (Row row: rows) {
                    Reconciliation receiptInfo = new Reconciliation();
                    for (RowField rowField: row.fieldList) {

                        // The identifier joins the session number and the application identifier
                        // as "session-application" whichever comes first in the row: session "12"
                        // then application "A1" gives "12-A1", and application "A1" then session
                        // "12" also gives "12-A1".
                        if (rowField.id.equalsIgnoreCase("sessionNumber")) {
                            if (rowField.val != null && !rowField.val.isEmpty()) {
                                if (receiptInfo.getIdentifier() == null || receiptInfo.getIdentifier().isEmpty()) {
                                    receiptInfo.setIdentifier(rowField.val);
                                } else {
                                    String field = rowField.val + "-" + receiptInfo.getIdentifier();
                                    receiptInfo.setIdentifier(field);
                                }
                            }
                        }
                        // The application identifier is appended after any value already present,
                        // which keeps the same order as above.
                        if (rowField.id.equalsIgnoreCase("applicationIdentifier")) {
                            if (rowField.val != null && !rowField.val.isEmpty()) {
                                if (receiptInfo.getIdentifier() == null || receiptInfo.getIdentifier().isEmpty()) {
                                    receiptInfo.setIdentifier(rowField.val);
                                } else {
                                    String field = receiptInfo.getIdentifier() + "-" + rowField.val;
                                    receiptInfo.setIdentifier(field);
                                }
                            }
                        }

                        // The local time and the status are copied as text.
                        if (rowField.id.equalsIgnoreCase("sessionAppliLocalTime")) {
                            if (rowField.val != null && !rowField.val.isEmpty()) {
                                receiptInfo.setDateTime(rowField.val);
                            }
                        }

                        if (rowField.id.equalsIgnoreCase("status")) {
                            if (rowField.val != null && !rowField.val.isEmpty()) {
                                receiptInfo.setStatus(rowField.val);
                            }
                        }

                        // Counts and amounts are kept as the server's text, not parsed.
                        if (rowField.id.equalsIgnoreCase("nbDebit")) {
                            if (rowField.val != null && !rowField.val.isEmpty()) {
                                receiptInfo.setDebitCount(rowField.val);
                            }
                        }

                        if (rowField.id.equalsIgnoreCase("totalAmountDebit")) {
                            if (rowField.val != null && !rowField.val.isEmpty()) {
                                receiptInfo.setDebitAmountAlpha(rowField.val);
                            }
                        }

                        if (rowField.id.equalsIgnoreCase("nbReversalDebit")) {
                            if (rowField.val != null && !rowField.val.isEmpty()) {
                                receiptInfo.setReversalCount(rowField.val);
                            }
                        }

                        if (rowField.id.equalsIgnoreCase("totalAmountReversalDebit")) {
                            if (rowField.val != null && !rowField.val.isEmpty()) {
                                receiptInfo.setReversalAmountAlpha(rowField.val);
                            }
                        }

                        // Refund count and amount follow the same copy rule as debits and
                        // reversals.
                        if (rowField.id.equalsIgnoreCase("nbRefund")) {
                            if (rowField.val != null && !rowField.val.isEmpty()) {
                                receiptInfo.setRefundCount(rowField.val);
                            }
                        }

                        if (rowField.id.equalsIgnoreCase("totalAmountRefund")) {
                            if (rowField.val != null && !rowField.val.isEmpty()) {
                                receiptInfo.setRefundAmountAlpha(rowField.val);
                            }
                        }

                    }

                    // Without debits, refunds and reversals, the closing payment totals are used
                    if (receiptInfo.getDebitCount() != null && receiptInfo.getRefundCount() != null && receiptInfo.getReversalCount() != null) {
                        // Only the exact text "0" matches, so "00" keeps the debit values. The
                        // closing payment fields then replace the debit count and amount without a
                        // null check on their values, and a row without those fields keeps the
                        // zero debit values.
                        if (receiptInfo.getDebitCount().contentEquals("0") && receiptInfo.getRefundCount().contentEquals("0") && receiptInfo.getReversalCount().contentEquals("0")) {
                            for (RowField rowField: row.fieldList) {

                                if (rowField.id.equalsIgnoreCase("nbCLOSING_PAYMENT")) {
                                    receiptInfo.setDebitCount(rowField.val);
                                }

                                if (rowField.id.equalsIgnoreCase("totalAmountCLOSING_PAYMENT")) {
                                    receiptInfo.setDebitAmountAlpha(rowField.val);
                                }
                            }
                        }
                    }

                    // Added after the optional closing payment substitution.
                    receiptList.add(receiptInfo);
                }
            }
        }

        // The size is logged only at INFO level or finer.
        if(BufferingLogger.instance.isLoggable(Level.INFO)) {
            if(receiptList != null) {
                BufferingLogger.instance.info("Reconciliation list size : " + receiptList.size());
            } else {
                BufferingLogger.instance.info("Reconciliation list is null");
            }
        }

        return receiptList;
    }

    /**
     * Process reset password request
     * @param loginRequest - Application login request
     * @param terminalId terminal identifier
     * @param username terminal context value
     * @param languageCode language code
     */
    protected final void processResetPasswordRequest(LoginRequest loginRequest, String terminalId, String username, String languageCode) {

        // Sends a password reset for the username and reports through loginEnded. A SUCCESS match
        // gives SUCCESS, any other reply or no reply gives REFUSED, and missing context, missing
        // URLs or an exception give ERROR with a single extended code. The same fixed notice is
        // shown whether or not the account exists.
        if(BufferingLogger.instance.isLoggable(Level.INFO)) {
            BufferingLogger.instance.info("Processing reset password request...");
        }

        String resultCode;
        // Stays empty for SUCCESS and REFUSED, and gets one code on each error path: 13, 7 or 108.
        List<Integer> extendedResultList = new ArrayList<Integer>(1);
        String info = "Si ce compte existe, un mot de passe temporaire sera envoyé à l'adresse email associée à ce compte.";

        // Without an Android context no client can be built, so the method returns at once with
        // code 13 and makes no network call.
        if (context == null) {
            extendedResultList.add(Integer.valueOf(13));
            super.uiCallback.loginEnded(new LoginResponse(
                    ResultEnumeration.ERROR.value,
                    extendedResultList,
                    null,
                    null,
                    null,
                    -1,
                    null,
                    null,
                    -1,
                    null
            ));
            return;
        }

        try {
            // A null or empty URL list returns with code 7.
            String[] nepwebUrlList = loginRequest.getNepwebUrlList();
            if (nepwebUrlList == null || nepwebUrlList.length == 0) {
                extendedResultList.add(Integer.valueOf(7));
                super.uiCallback.loginEnded(new LoginResponse(
                        ResultEnumeration.ERROR.value,
                        extendedResultList,
                        null,
                        null,
                        null,
                        -1,
                        null,
                        null,
                        -1,
                        null
                ));
                return;
            }

            LoadBalancingAlgorithm lb = loginRequest.getLoadBalancingAlgorithm();
            // A local client that shadows the nepwebClient field, so password flows leave the
            // shared client and its listener untouched.
            NepWebClient nepwebClient = new NepWebClient(nepwebUrlList, lb.code, context, true);
            // The username parameter fills the third context slot, where the view and notification
            // paths put the language code; the language code only goes into the request itself.
            TerminalAppContext settings = new TerminalAppContext(
                    loginRequest.getUsername(),
                    terminalId,
                    username,
                    null,
                    null,
                    null
            );
            nepwebClient.listener = settings;

            UIRequest uiRequest = new UIRequest(ActionType.MESSAGE,
                    "Authentification serveur Monétique...", MessageCode.SYLAVEX_SERVER_AUTHENTICATION);
            // The server authentication message is posted before the request is sent.
            uiCallback.postUIRequest(uiRequest);

            HexCodec.sleep(1000);

            // The reset request carries the username, terminal identifier and language code.
            XPDEResponse xpdeResponse = nepwebClient.send(
                XpdeRequestBuilder.createPasswordResetRequest(
                        loginRequest.getUsername(),
                        terminalId,
                        languageCode
                )
            );

            // Only a reply whose global status equals SUCCESS exactly counts; a reply without a
            // body or status throws and is reported as ERROR with code 108.
            if (xpdeResponse != null) {
                if (xpdeResponse.responseBody.globalStatus.result.contentEquals(ResultEnumeration.SUCCESS.value)) {
                    resultCode = ResultEnumeration.SUCCESS.value;
                } else {
                    resultCode = ResultEnumeration.REFUSED.value;
                }
            } else {
                resultCode = ResultEnumeration.REFUSED.value;
            }

            // A one-button question with a timeout of 30 * 1000 = 30000 ms; loginEnded is called
            // only after postUIRequest returns.
            uiRequest = new UIRequest(ActionType.QUESTION,
                    info, 30L * 1000L, false, validateButtons, MessageCode.UNKNOWN);
            uiCallback.postUIRequest(uiRequest);

            // The result code from the reply, with an empty extended list.
            super.uiCallback.loginEnded(new LoginResponse(
                    resultCode,
                    extendedResultList,
                    null,
                    null,
                    null,
                    -1,
                    null,
                    null,
                    -1,
                    null
            ));
        } catch (Exception e) {
            if(BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                BufferingLogger.instance.severe("processResetPasswordRequest(): Exception " + e);
            }
            // Any exception, including one from the client or the dialog, gives ERROR with code
            // 108.
            extendedResultList.add(Integer.valueOf(108));
            super.uiCallback.loginEnded(new LoginResponse(
                    ResultEnumeration.ERROR.value,
                    extendedResultList,
                    null,
                    null,
                    null,
                    -1,
                    null,
                    null,
                    -1,
                    null
            ));
        }

    }

    /**
     * Process change password request
     * @param loginRequest - Application login request
     * @param terminalId terminal identifier
     * @param username terminal context value
     * @param languageCode language code
     */
    protected final void processChangePasswordRequest(LoginRequest loginRequest, String terminalId, String username, String languageCode) {

        // Changes the password through a local client and reports through loginEnded. The token
        // must carry the marker. The text shown to the user starts as a failure notice, becomes a
        // success notice on SUCCESS, and is replaced by the server's "info" user property when one
        // is present.
        if(BufferingLogger.instance.isLoggable(Level.INFO)) {
            BufferingLogger.instance.info("Processing change password request...");
        }

        String resultCode;
        List<Integer> extendedResultList = new ArrayList<Integer>(1);
        // Default text kept for REFUSED and for no reply unless the server sends its own.
        String info = "Echec modification";

        // Same early exit as the reset flow: no context gives ERROR with code 13.
        if (context == null) {
            extendedResultList.add(Integer.valueOf(13));
            super.uiCallback.loginEnded(new LoginResponse(
                    ResultEnumeration.ERROR.value,
                    extendedResultList,
                    null,
                    null,
                    null,
                    -1,
                    null,
                    null,
                    -1,
                    null
            ));
            return;
        }

        try {

            // Null or empty URL list gives ERROR with code 7.
            String[] nepwebUrlList = loginRequest.getNepwebUrlList();
            if (nepwebUrlList == null || nepwebUrlList.length == 0) {
                extendedResultList.add(Integer.valueOf(7));
                super.uiCallback.loginEnded(new LoginResponse(
                        ResultEnumeration.ERROR.value,
                        extendedResultList,
                        null,
                        null,
                        null,
                        -1,
                        null,
                        null,
                        -1,
                        null
                ));
                return;
            }

            LoadBalancingAlgorithm lb = loginRequest.getLoadBalancingAlgorithm();
            // Local client, separate from the shared nepwebClient field.
            NepWebClient nepwebClient = new NepWebClient(nepwebUrlList, lb.code, context, true);
            TerminalAppContext settings = new TerminalAppContext(
                    loginRequest.getUsername(),
                    terminalId,
                    username,
                    null,
                    null,
                    null
            );
            nepwebClient.listener = settings;

            UIRequest uiRequest = new UIRequest(ActionType.MESSAGE,
                    "Authentification serveur Monétique...", MessageCode.SYLAVEX_SERVER_AUTHENTICATION);
            // The authentication message appears before the token check, so a token without the
            // marker is refused after the message has been shown.
            uiCallback.postUIRequest(uiRequest);

            HexCodec.sleep(1000);

            // The token must carry the change password marker
            String token = "";
            // String.replace removes every occurrence of the marker, not only the prefix; for
            // example marker + "abc" becomes "abc". A token without the marker gives ERROR with
            // code 7 and sends nothing.
            if (loginRequest.getToken() != null && loginRequest.getToken().startsWith("__CH@NG3_P@SSW0RD__")) {
                token = loginRequest.getToken().replace("__CH@NG3_P@SSW0RD__", "");
            } else {
                extendedResultList.add(Integer.valueOf(7));
                super.uiCallback.loginEnded(new LoginResponse(
                        ResultEnumeration.ERROR.value,
                        extendedResultList,
                        null,
                        null,
                        null,
                        -1,
                        null,
                        null,
                        -1,
                        null
                ));
                return;
            }

            // The request carries username, new password, the fixed "fr" value, terminal
            // identifier, language code and the stripped token, in that order.
            XPDEResponse xpdeResponse = nepwebClient.send(
                    XpdeRequestBuilder.createPasswordChangeRequest(
                            loginRequest.getUsername(),
                            loginRequest.getPassword(),
                            "fr",
                            terminalId,
                            languageCode,
                            token
                    )
            );

            // SUCCESS only on an exact match of the global status; any other reply, or no reply,
            // gives REFUSED.
            if (xpdeResponse != null) {
                if (xpdeResponse.responseBody.globalStatus.result.contentEquals(ResultEnumeration.SUCCESS.value)) {
                    resultCode = ResultEnumeration.SUCCESS.value;
                    info = "Modification OK";
                } else {
                    resultCode = ResultEnumeration.REFUSED.value;
                }
            } else {
                resultCode = ResultEnumeration.REFUSED.value;
            }

            // The server may provide its own message as user property "info"
            if (xpdeResponse != null) {
                // Looks only at the first transaction data entry and its user; the first property
                // with key "info" wins.
                ResponseBody responseBody = xpdeResponse.responseBody;
                if (responseBody != null) {
                    if (!responseBody.transactionDataList.isEmpty()) {
                        TransactionData transactionDataSafe = responseBody.transactionDataList.get(0);
                        if (transactionDataSafe != null) {

                            User user = transactionDataSafe.user;
                            for (Property property: user.propertyList) {
                                if (property.key.contentEquals("info")) {
                                    info = property.value;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Shows whichever text was chosen above in a one-button dialog with a 30000 ms
            // timeout, before loginEnded is called.
            uiRequest = new UIRequest(ActionType.QUESTION,
                    info, 30L * 1000L, false, validateButtons, MessageCode.UNKNOWN);
            uiCallback.postUIRequest(uiRequest);

            // The extended list is empty here because the early-exit paths have already returned.
            super.uiCallback.loginEnded(new LoginResponse(
                    resultCode,
                    extendedResultList,
                    null,
                    null,
                    null,
                    -1,
                    null,
                    null,
                    -1,
                    null
            ));
        } catch (Exception e) {
            if(BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                BufferingLogger.instance.severe("processChangePasswordRequest(): Exception " + e);
            }
            // Any exception, including a reply without a user, gives ERROR with code 108.
            extendedResultList.add(Integer.valueOf(108));
            super.uiCallback.loginEnded(new LoginResponse(
                    ResultEnumeration.ERROR.value,
                    extendedResultList,
                    null,
                    null,
                    null,
                    -1,
                    null,
                    null,
                    -1,
                    null
            ));
        }
    }

    /**
     * Send the closing payment request and fill the payment data from its response
     *
     * @param settings terminal context
     * @param paymentInfo Payment data
     */
    private void setDuplicateResponse(TerminalAppContext settings, PaymentTransaction paymentInfo) {

        /** Create closing payment request */
        XPDERequest closingPaymentRequest = XpdeRequestBuilder.createClosingPaymentRequest(settings, paymentInfo);

        /** Send closing payment request */
        XPDEResponse xpdeResponse = this.nepwebClient.send(closingPaymentRequest);
        // The raw reply is stored before any field is read, so it stays available even if parsing
        // fails later.
        paymentInfo.lastResponse = xpdeResponse;

        /** Checking response object */
        ResponseBody responseBody = xpdeResponse.responseBody;
        // Status and print output are filled first; TLV elements read below can overwrite the
        // receipt header and the global status.
        if(responseBody != null) {

            /**
             * Global status and extended result codes
             */
            if(responseBody.globalStatus != null) {
                // The global status comes from the status block, and its extended codes are
                // converted from their string form.
                paymentInfo.globalStatus = responseBody.globalStatus.result;
                paymentInfo.setExtendedResultCodesFromStrings(responseBody.globalStatus.extendedResultList);
            }

            /**
             * Ticket
             */
            if(responseBody.printOutput != null) {
                // The decoded print output becomes the receipt header; the first TLV tag below
                // overwrites it when present.
                paymentInfo.receiptHeader = new String(responseBody.printOutput.decodeTicket());
            }
        }

        /**
         * Other data
         */
        if (responseBody != null) {
            // A non-null but empty list makes get(0) throw outside the try blocks, so the
            // exception reaches processClosingRequest and ends as a code 4 response.
            if (responseBody.transactionDataList != null) {
                TransactionData transactionDataSecure = responseBody.transactionDataList.get(0);
                if (transactionDataSecure != null) {
                    try {
                        String appTags = transactionDataSecure.appTags;
                        if (appTags != null && !appTags.isEmpty()) {
                            TlvData tlvData = new TlvData(appTags);
                            for (TlvElement tlvElement: tlvData) {
                                // Each element has its own try, so one bad element is logged and
                                // the loop goes on to the next.
                                try {
                                    switch (tlvElement.tag) {
                                        case 14672663:
                                            // Decoded hex text becomes the receipt header,
                                            // replacing the print output value.
                                            byte[] cheadInfo0 = tlvElement.value;
                                            byte[] cheadInfo0Array = HexCodec.decode(new String(cheadInfo0));
                                            paymentInfo.receiptHeader = new String(cheadInfo0Array);
                                            break;
                                        case 14672409:
                                            // The element's text is read as an integer: 1 gives
                                            // SUCCESS, 2 gives REFUSED, and any other value, such
                                            // as 3, gives ERROR, overriding the status block.
                                            int code = TlvData.parseIntText(tlvElement.value);
                                            if (code == 1) {
                                                paymentInfo.globalStatus = ResultEnumeration.SUCCESS.value;
                                            } else if (code == 2) {
                                                paymentInfo.globalStatus = ResultEnumeration.REFUSED.value;
                                            } else {
                                                paymentInfo.globalStatus = ResultEnumeration.ERROR.value;
                                            }
                                            break;
                                        case 14672664:
                                            // Decoded hex text becomes the receipt label that
                                            // buildTransactionResponse masks and returns as the
                                            // receipt.
                                            byte[] authCode = tlvElement.value;
                                            byte[] authCodeArray = HexCodec.decode(new String(authCode));
                                            paymentInfo.label = new String(authCodeArray);
                                            break;
                                        case 14672755:
                                            // Decoded hex text becomes the receipt footer.
                                            byte[] merchantName = tlvElement.value;
                                            byte[] merchantNameArray = HexCodec.decode(new String(merchantName));
                                            paymentInfo.receiptFooter = new String(merchantNameArray);
                                            break;
                                        case -538738378:
                                            // The raw bytes are re-encoded as hex and loaded into
                                            // a ByteBitSet; buildTransactionResponse later reads
                                            // the TEST_CARD flag from it.
                                            String hexStrigTsi = HexCodec.encode(tlvElement.value);
                                            ByteBitSet tsi = new ByteBitSet(hexStrigTsi);
                                            paymentInfo.riskFlags = tsi;
                                            break;
                                        case 14672642:
                                            // Re-encoded as hex into a ByteBitSet, like the risk
                                            // flags.
                                            String aid = HexCodec.encode(tlvElement.value);
                                            ByteBitSet aidTag = new ByteBitSet(aid);
                                            paymentInfo.aidTags = aidTag;
                                            break;
                                        case 14672716:
                                            // The raw bytes are used directly as text, without hex
                                            // decoding.
                                            paymentInfo.applicationTag = new String(tlvElement.value);
                                            break;
                                        default:
                                            // Unknown tags are logged only when the logger accepts
                                            // Level.ALL.
                                            if (BufferingLogger.instance.isLoggable(Level.ALL)) {
                                                BufferingLogger.instance.info("setDuplicateResponse(): ignore APP tag:" + Integer.toHexString(tlvElement.tag));
                                            }
                                            break;
                                    }
                                } catch (Exception e) {
                                    if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                                        BufferingLogger.instance.severe("setDuplicateResponse() 1 : Exception " + e);
                                    }
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                            BufferingLogger.instance.severe("setDuplicateResponse(): Exception " + e);
                        }
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Ask reservation reference from user
     * @return reservation reference and no show mode or null if none is provided
     */
    private AbstractMap.SimpleEntry<String, Boolean> askReservationReference() {
        /** Build key entry request */
        String[] keys = {
                VALIDATE_KEY,
                VALIDATE_KEY + " (NO SHOW)",
                CANCEL_KEY
        };
        // The "AlphaNum" property is attached to the key entry request.
        HashSet<String> properties = new HashSet<String>();
        properties.add("AlphaNum");
        // The key entry offers the validate key, the validate key with " (NO SHOW)", and the
        // cancel key, with a timeout of 5 * 60 * 1000 = 300000 ms.
        UIRequest uiRequest = new UIRequest(ActionType.KEYS_ENTRY, "ENTRER NUMERO DE DOSSIER / RRN",
                5L * 60L * 1000L, false, keys, 5, 32, MessageCode.RESERVATION_REFERENCE);
        uiRequest.setProperties(properties);

        /** Get reservation ID from user */
        String result = uiCallback.postUIRequest(uiRequest);

        if (result != null && !result.isEmpty()) {
            if(BufferingLogger.instance.isLoggable(Level.INFO)) {
                BufferingLogger.instance.info("key entry: "+result);
            }
            // The reply is "key;text"; for example the no-show key followed by ";AB1234" gives the
            // entry ("AB1234", true). A reply with no text after the separator splits into one
            // part and returns null.
            String[] resultTokens = result.split(";");
            if (resultTokens.length < 2) {

                if(BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                    BufferingLogger.instance.severe("askReservationReference() key entry bad result"+result);
                }
                return null;
            }

            // Only exact matches with the two validate labels are accepted; the cancel key or any
            // other label returns null.
            boolean keyAccepted = resultTokens[0].contentEquals(VALIDATE_KEY);
            boolean keyOneAccepted = resultTokens[0].contentEquals(VALIDATE_KEY + " (NO SHOW)");
            if (!keyAccepted && !keyOneAccepted) {
                if(BufferingLogger.instance.isLoggable(Level.WARNING)) {
                    BufferingLogger.instance.warning("askReservationReference() key entry refused");
                }
                return null;
            }

            /** Get reservation ID */
            String rrnValue = resultTokens[1];
            // The second part is the reference, and the flag is true only for the no-show key; any
            // further parts are ignored.
            return new AbstractMap.SimpleEntry<String, Boolean>(rrnValue, keyOneAccepted);
        }

        if(BufferingLogger.instance.isLoggable(Level.SEVERE)) {
            BufferingLogger.instance.severe("askReservationReference() key entry: is null or empty");
        }

        // A null or empty reply also gives null.
        return null;
    }

    /**
     * Process closing request
     * @param request Transaction request
     */
    protected final void processClosingRequest(TransactionRequest request) {

        // Builds a closing payment from the request, completes the reservation reference, sends it
        // through setDuplicateResponse on the shared client and reports through transactionEnded.
        // A missing reservation gives code 31 and returns early; any exception gives code 4.
        if(BufferingLogger.instance.isLoggable(Level.INFO)) {
            BufferingLogger.instance.info("Closing Request...");
        }

        /**
         * Display please wait message
         */
        UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "Closing Request...", MessageCode.HARDWARE_REPORT_CALL);
        // A waiting message is shown before any check.
        uiCallback.postUIRequest(uiRequest);

        // Set only by the catch below.
        boolean error = false;

        /** Build payment data */
        PaymentTransaction paymentInfo = new PaymentTransaction(
                8,
                request.getAmount(),
                request.getCurrency().getFraction(),
                request.getCurrency().getAlphaCode(),
                request.getCurrency().getNumericalCode(),
                request.getMerchantTransactionId(),
                request.getRefMerchantTransactionId(),
                request.isEnrolCard(),
                request.getPrivateData(),
                request.getLastDueDate()
        );

        try {

            // The tips go into maxAmount; buildTransactionResponse subtracts them from the amount.
            // For example an amount of 1200 with tips 200 is reported as amount 1000 and tips 200.
            if (request.getTipsAmount() != null) {
                paymentInfo.maxAmount = request.getTipsAmount();
            }

            /**
             * Reservation (Optional, may be null)
             */
            String reservationId = request.getReservationId();
            // A reference in the request is used as is; the user is asked only when it is null or
            // empty.
            if (reservationId == null || reservationId.isEmpty()) {
                AbstractMap.SimpleEntry<String, Boolean> entry;
                entry = askReservationReference();
                // Any missing part of the entry gives a code 31 response and returns without a
                // network call.
                if (entry == null || entry.getKey() == null || entry.getKey().isEmpty() || entry.getValue() == null) {
                    uiCallback.transactionEnded(errorResponseForCode(31));
                    return;
                }

                reservationId = entry.getKey();
                // The no-show key sets sequence number 2; otherwise the value set by the
                // constructor stays.
                if (entry.getValue().booleanValue() == true) {
                    paymentInfo.sequenceNumber = 2;
                }
            }

            // The reference from the request or from the user is stored before sending.
            paymentInfo.reservationReference = reservationId;

            // Uses the shared client's listener; when no client has been created yet, the
            // resulting exception is caught below and reported with code 4.
            setDuplicateResponse(this.nepwebClient.listener, paymentInfo);
        } catch (Exception e) {
            if(BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                BufferingLogger.instance.severe("processClosingRequest(): Exception " + e);
            }
            e.printStackTrace();
            error = true;
        }

        if (!error) {

            /** Build response */
            TransactionResponse response = buildTransactionResponse(paymentInfo);

            /** Notify object */
            uiCallback.transactionEnded(response);
        } else {

            // Any exception during the reservation step or the closing exchange is reported with
            // code 4.
            TransactionResponse errorResponse = errorResponseForCode(4);
            uiCallback.transactionEnded(errorResponse);
        }
    }

    /**
     * Build transaction response
     * @param paymentInfo Payment data
     * @return TransactionResponse
     */
    protected final TransactionResponse buildTransactionResponse(PaymentTransaction paymentInfo) {

        // Null when no risk flags arrived; otherwise the state of the TEST_CARD flag.
        Boolean testCard = null;
        if (paymentInfo.getRiskFlags() != null) {
            testCard = paymentInfo.getRiskFlags().isFlagSet(TransactionDecision.TEST_CARD);
        }

        // Taken from the shared client's listener when one exists, otherwise null.
        String merchantLabel = null;
        if (nepwebClient != null && nepwebClient.listener != null) {
            merchantLabel = nepwebClient.listener.merchantName;
        }

        // Every match of the mask's pattern in the label is replaced with the mask itself. '#',
        // '*' and '.' each become a digit class, so mask "1111****2222" turns label text
        // "111133332222" into "1111****2222"; any other regex characters in the mask keep their
        // regex meaning.
        String receipt = paymentInfo.label;
        if (receipt != null && paymentInfo.maskedAccountIdentifier != null && !paymentInfo.maskedAccountIdentifier.isEmpty()) {
            String regex = paymentInfo.maskedAccountIdentifier.replace("#", "\\d").replace("*", "\\d").replace(".", "\\d");
            receipt = receipt.replaceAll(regex, paymentInfo.maskedAccountIdentifier);
        }
        // Positional constructor, so the argument order must follow TransactionResponse's
        // parameter order; the literals false, 0 and null are passed as fixed values.
        TransactionResponse transactionResponse = new TransactionResponse(
                paymentInfo.globalStatus,
                paymentInfo.getExtendedResultCodes(),
                paymentInfo.authorizationResponseCode,
                paymentInfo.cryptogram,
                paymentInfo.receiptHeader,
                paymentInfo.receiptFooter,
                paymentInfo.cardholderName,
                paymentInfo.customerName,
                paymentInfo.paymentIdentifier,
                paymentInfo.maskedAccountIdentifier,
                paymentInfo.expirationDate,
                paymentInfo.receiptLanguage,
                merchantLabel,
                false,
                0,
                paymentInfo.referenceId,
                paymentInfo.extractTransactionLocalTime(),
                paymentInfo.sessionId,
                receipt,
                paymentInfo.applicationName,
                null,
                testCard,
                paymentInfo.contactless,
                paymentInfo.applicationCategory,
                paymentInfo.reservationReference,
                paymentInfo.applicationVersion
        );

        // The reported amount excludes the tips held in maxAmount, and the tips are reported
        // separately.
        transactionResponse.setAmount(paymentInfo.amount - paymentInfo.maxAmount);

        transactionResponse.setTipsAmount(paymentInfo.maxAmount);

        // A null entry mode leaves the response's entry mode unset; the listed modes map to 1
        // through 13 in order, and any other mode maps to 0.
        if (paymentInfo.entryMode != null) {
            switch (paymentInfo.entryMode) {
                case ENTRY_MODE_MANUAL:
                    transactionResponse.setEntryMode(1);
                    break;
                case ENTRY_MODE_KEYED:
                    transactionResponse.setEntryMode(2);
                    break;
                case ENTRY_MODE_FILE:
                    transactionResponse.setEntryMode(3);
                    break;
                case ENTRY_MODE_SCANNED:
                    transactionResponse.setEntryMode(4);
                    break;
                case ENTRY_MODE_MAGSTRIPE:
                    transactionResponse.setEntryMode(5);
                    break;
                case ENTRY_MODE_MAGSTRIPE_FALLBACK:
                    transactionResponse.setEntryMode(6);
                    break;
                case ENTRY_MODE_ICC:
                    transactionResponse.setEntryMode(7);
                    break;
                case ENTRY_MODE_SYNC_ICC:
                    transactionResponse.setEntryMode(8);
                    break;
                case ENTRY_MODE_NFC:
                    transactionResponse.setEntryMode(9);
                    break;
                case ENTRY_MODE_TAPPED:
                    transactionResponse.setEntryMode(10);
                    break;
                case ENTRY_MODE_EMV_CONTACTLESS:
                    transactionResponse.setEntryMode(11);
                    break;
                case ENTRY_MODE_MOBILE:
                    transactionResponse.setEntryMode(12);
                    break;
                case ENTRY_MODE_RFID:
                    transactionResponse.setEntryMode(13);
                    break;
                default:
                    transactionResponse.setEntryMode(0);
                    break;
            }
        }

        // Logging the response must not stop the method, so any exception from toString or from
        // the logger is swallowed.
        try {
            if(BufferingLogger.instance.isLoggable(Level.INFO)) {
                BufferingLogger.instance.info(transactionResponse.toString());
            }
        }
        catch (Exception e) {

        }

        // Returned whether or not logging succeeded.
        return transactionResponse;
    }
}
