/*
 * Extends NepClient with back-office work done against a NepWebClient server: listing and fetching
 * transactions and reconciliations, sending email or SMS tickets, resetting and changing
 * passwords, and a closing request that reads duplicate data into a transaction result. The public
 * get and send methods only append a request to pendingRequests and call notify() under this
 * object's monitor, while the protected final process methods do the network work. Get-data and
 * notification results go to extendedCallback, and login and transaction results go to uiCallback.
 * The nepWebClient field is built by the first get or notification request that carries URLs and
 * is reused afterwards; processClosingRequest needs it to exist already. Server replies are XPDE
 * objects, and the private parse and fill helpers map their rows and TLV app tags onto model
 * objects.
 */
package com.sylavex.common.client.controller;

import static com.sylavex.common.nepsa.utils.SylavexLogger.sylavexLogger;

import android.content.Context;

import com.sylavex.Credentials;
import com.sylavex.ByteValue;
import com.sylavex.CardFlag;
import com.sylavex.HexUtils;
import com.sylavex.NepWebClient;
import com.sylavex.TlvElement;
import com.sylavex.TlvParser;
import com.sylavex.TransactionContext;
import com.sylavex.XpdeRequestFactory;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIExtendedCallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.GetDataRequest;
import com.sylavex.common.client.model.GetDataResponse;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.client.model.SylavexRequest;
import com.sylavex.common.client.model.SylavexResponse;
import com.sylavex.common.client.model.NotificationMode;
import com.sylavex.common.client.model.NotificationRequest;
import com.sylavex.common.client.model.Reconciliation;
import com.sylavex.common.client.model.TimePeriod;
import com.sylavex.common.client.model.Transaction;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.client.model.ViewName;
import com.sylavex.common.nepsa.xml.simplexml.xpde.GetDataBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.PrintOutput;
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

public abstract class NepClientExtended extends NepClient {

    /**
     * Accept button label. askReservationReference offers it as the first soft button and compares
     * the text returned by the UI callback against it, so both uses must keep the same string.
     */
    private static String VALIDATE_LABEL = "VALIDER";
    /**
     * Cancel label, the third soft button in the reservation prompt. A reply naming it matches
     * neither accept label, so it counts as a refusal.
     */
    private static String CANCEL_LABEL = "ANNULER";
    /**
     * One-button list shown with the result dialogs of the reset and change password flows.
     */
    private static String[] validButtons = {VALIDATE_LABEL};

    /**
     * Android context handed to each NepWebClient built here. The password flows stop at once with
     * error 13 while it is null.
     */
    protected Context context;

    /**
     * Built the first time a get or notification request runs and then reused, so its URLs,
     * algorithm and credentials come from that first request. The password flows build their own
     * local client and leave this field alone. processClosingRequest and toTransactionResponse
     * read its credentials.
     */
    protected NepWebClient nepWebClient;

    /**
     * Receives the outcome of get-data and notification requests. When it is null, both flows log
     * and finish without reporting anything.
     */
    protected UIExtendedCallback extendedCallback;
    /**
     * Shared queue of requests added by the public get and send methods. The list itself is
     * synchronized, and those methods also hold this object's monitor, which makes their notify()
     * call legal.
     */
    protected List<SylavexRequest> pendingRequests = Collections.synchronizedList(new ArrayList<SylavexRequest>());

    public synchronized List<String> getPairedDevices() {
        if (sylavexLogger.isLoggable(Level.SEVERE))
            sylavexLogger.severe("getPairedDevices() not done");
        List<String> pairedDevices = new ArrayList<String>();
        pairedDevices.add("Device@Device");
        return pairedDevices;
    }

    public synchronized boolean sendPrintCommand(String deviceName, String printString) {
        if (sylavexLogger.isLoggable(Level.SEVERE))
            sylavexLogger.severe("sendPrintCommand() not done");
        return false;
    }


    public abstract void close();

    /**
     * Sends an email or SMS notification for a transaction or reconciliation. The outcome is
     * reported through extendedCallback.sendNotificationEnded when that callback is set.
     */
    protected final void processNotificationRequest(NotificationRequest notificationRequest, String clientId, String clientCode) {
        if (sylavexLogger.isLoggable(Level.INFO))
            sylavexLogger.info("Processing notification request...");

        // Stays null until a server reply is mapped. The error block after the try replaces it
        // when any step failed.
        SylavexResponse theSylavexResponse = null;
        // Set by every failure path: no callback, unsupported mode or object, or an exception.
        // Once it is true, the outcome is always ERROR with the single code 108.
        boolean error = false;

        try {

            // Without a callback no result can be delivered, so the network steps are skipped and
            // the final callback call is skipped too.
            if (extendedCallback == null) {
                error = true;
                if (sylavexLogger.isLoggable(Level.SEVERE))
                    sylavexLogger.severe("The extended callback is null!");
            }

            if (!error) {
                UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "Envoi notification...", MessageCode.SENDING_NOTIFICATION);
                // The progress message goes out through uiCallback, not extendedCallback, before
                // any client is built or any request is sent.
                uiCallback.postUIRequest(uiRequest);

                // An existing client is reused as is and keeps the URLs and credentials of the
                // request that created it. With an empty URL list nothing is built, and the first
                // nepWebClient.credentials access below throws; the catch turns that into error
                // 108.
                if (nepWebClient == null) {
                    // creation du client
                    String[] nepwebUrlList = notificationRequest.getNepWebUrlList();
                    LoadBalancingAlgorithm loadBalancingAlgorithm = notificationRequest.getLoadBalancingAlgorithm();
                    if (nepwebUrlList.length > 0) {
                        nepWebClient = new NepWebClient(nepwebUrlList, loadBalancingAlgorithm.code, context, true);
                        // The credentials carry the request's username with clientId and
                        // clientCode; the other three parts stay null.
                        nepWebClient.credentials = new Credentials(notificationRequest.getUsername(),
                                clientId, clientCode, null, null, null);
                    }
                }
            }

            XPDEResponse theXPDEResponse = null;

            if (!error) {
                // Only EMAIL and SMS are handled. Any other mode sets error, and no request is
                // sent.
                if ((notificationRequest.getNotificationMode() == NotificationMode.EMAIL) ||
                        (notificationRequest.getNotificationMode() == NotificationMode.SMS)) {
                    // The content must read "object;identifier", for example "transaction;0" or
                    // "reconciliation;42", and splitting on ";" must give exactly two parts.
                    String strContentArray[] = notificationRequest.getNotificationContent().split(";");
                    if (strContentArray.length == 2) {

                        if (sylavexLogger.isLoggable(Level.INFO))
                            sylavexLogger.info("Content: " + notificationRequest.getNotificationContent());

                        // Numeric medium sent to the server. The send-notification context and
                        // both ticket request builders take the same value.
                        int nMedium;
                        // medium
                        if (notificationRequest.getNotificationMode() == NotificationMode.EMAIL)
                            nMedium = 1; // email
                        else
                            nMedium = 2; // SMS

                        String strObjectName = strContentArray[0];
                        String strObjectIdentifier = strContentArray[1];

                        // Object names are matched ignoring case, so "Transaction" or
                        // "TRANSACTION" behaves like "transaction".
                        if (strObjectName.equalsIgnoreCase("transaction")) {

                            XPDERequest theXPDERequest = null;

                            // case of transaction
                            if (strObjectIdentifier.contentEquals("0")) {
                                // current transaction
                                TransactionContext currentContext = new TransactionContext();
                                // Identifier "0" targets the transaction in progress. A fresh
                                // TransactionContext holding only the contact and medium is turned
                                // into a send-notification request with the client credentials.
                                // Any other identifier uses the ticket request, which also carries
                                // the username and permanent token.
                                currentContext.notificationContact = notificationRequest.getNotificationContact();
                                currentContext.notificationMedium = nMedium;
                                theXPDERequest = XpdeRequestFactory.createSendNotificationRequest(nepWebClient.credentials, currentContext);
                            } else {
                                // other transaction
                                theXPDERequest = XpdeRequestFactory.createTransactionTicketRequest(strObjectIdentifier,
                                        notificationRequest.getUsername(),
                                        notificationRequest.getPermanentToken(),
                                        notificationRequest.getNotificationContact(),
                                        nMedium,
                                        nepWebClient.credentials);
                            }

                            // send
                            theXPDEResponse = nepWebClient.sendRequest(theXPDERequest);
                        } else if (strObjectName.equalsIgnoreCase("reconciliation")) {
                            // send ticket
                            XPDERequest theXPDERequest = XpdeRequestFactory.createReconciliationTicketRequest(strObjectIdentifier,
                                    notificationRequest.getUsername(),
                                    notificationRequest.getPermanentToken(),
                                    notificationRequest.getNotificationContact(),
                                    nMedium,
                                    nepWebClient.credentials);
                            // send
                            theXPDEResponse = nepWebClient.sendRequest(theXPDERequest);
                        } else {
                            // An unknown object name sends nothing. The result mapping below still
                            // runs, and the error block after the try replaces whatever it builds.
                            error = true;
                            if (sylavexLogger.isLoggable(Level.SEVERE))
                                sylavexLogger.severe("The following object is not supported: " + strObjectName);
                        }
                    } else {
                        if (sylavexLogger.isLoggable(Level.SEVERE))
                            sylavexLogger.severe("The content has an incorrect format :" + notificationRequest.getNotificationContent());
                    }
                } else {
                    error = true;
                    if (sylavexLogger.isLoggable(Level.SEVERE))
                        sylavexLogger.severe("The following notification mode is not supported: " + notificationRequest.getNotificationMode());
                }

                // Only a global result equal to SUCCESS, ignoring case, gives SUCCESS. Any other
                // value, REFUSED included, is reported as ERROR while keeping the server's
                // extended result codes.
                String strResult = XpdeRequestFactory.getGlobalResult(theXPDEResponse);
                List<Integer> listTagError = XpdeRequestFactory.getExtendedResultList(theXPDEResponse);

                if (strResult.equalsIgnoreCase(ResultEnumeration.SUCCESS.value)) {
                    theSylavexResponse = new SylavexResponse(ResultEnumeration.SUCCESS.value, listTagError);
                } else
                    theSylavexResponse = new SylavexResponse(ResultEnumeration.ERROR.value, listTagError);
            }
        } catch (Exception e) {
            // Any exception, whether from building the request, sending it or reading the result,
            // ends as error 108.
            error = true;
            if (sylavexLogger.isLoggable(Level.SEVERE))
                sylavexLogger.severe("processNotificationRequest(): Exception " + e);
            e.printStackTrace();
        }

        if (error) {
            // The error list always holds exactly one code, 108, whatever the failure was.
            List<Integer> errorsList = new ArrayList<Integer>(1);
            errorsList.add(108);
            theSylavexResponse = new SylavexResponse(ResultEnumeration.ERROR.value, errorsList);
        }

        // call callback
        if (extendedCallback != null)
            extendedCallback.sendNotificationEnded(theSylavexResponse);
    }


    /**
     * Get the transactions list
     *
     * @param getTransactionRequest the get data request
     */
    public synchronized void getTransactionList(GetDataRequest getTransactionRequest) {
        // Logs at SEVERE on every call as a trace, without the isLoggable check used elsewhere.
        sylavexLogger.severe("getTransactionList()");
        // A waiting request is only logged. The new request is appended anyway, so several can sit
        // in the queue in call order.
        if (!pendingRequests.isEmpty()) {
            if (sylavexLogger.isLoggable(Level.SEVERE)) {
                sylavexLogger.severe("[NepClientExtended] - getTransactionList() there is already a request in the list!!!");
            }
        }
        pendingRequests.add(getTransactionRequest);
        // Wakes one thread waiting on this object's monitor. Calling it outside a synchronized
        // method would throw IllegalMonitorStateException.
        notify();
    }

    /**
     * Get a transaction
     *
     * @param getTransactionRequest the request containing the identifier of the transaction
     */
    public synchronized void getTransaction(GetDataRequest getTransactionRequest) {
        sylavexLogger.severe("getTransaction()");
        if (!pendingRequests.isEmpty()) {
            if (sylavexLogger.isLoggable(Level.SEVERE)) {
                sylavexLogger.severe("[NepClientExtended] - getTransaction() there is already a request in the list!!!");
            }
        }
        // Uses the same queue as the list request. processGetRequest later tells single-object
        // requests apart by a non-null object identifier.
        pendingRequests.add(getTransactionRequest);
        // Same single-thread wake-up as in getTransactionList.
        notify();
    }

    /**
     * Get the reconciliations list
     *
     * @param getReconciliationRequest the get data request
     */
    public synchronized void getReconciliationList(GetDataRequest getReconciliationRequest) {
        sylavexLogger.severe("getReconciliationList()");
        if (!pendingRequests.isEmpty()) {
            if (sylavexLogger.isLoggable(Level.SEVERE)) {
                sylavexLogger.severe("[NepClientExtended] - getReconciliationList() there is already a request in the list!!!");
            }
        }
        // Reconciliation requests share the queue with transaction and notification requests; the
        // view name in the request decides how processGetRequest handles it.
        pendingRequests.add(getReconciliationRequest);
        notify();
    }

    /**
     * Get a reconciliation
     *
     * @param getReconciliationRequest the request containing the identifier of the reconciliation
     */
    public synchronized void getReconciliation(GetDataRequest getReconciliationRequest) {
        sylavexLogger.severe("getReconciliation()");
        if (!pendingRequests.isEmpty()) {
            if (sylavexLogger.isLoggable(Level.SEVERE)) {
                sylavexLogger.severe("[NepClientExtended] - getReconciliation() there is already a request in the list!!!");
            }
        }
        // As with getTransaction, the single-reconciliation path is chosen later by a non-null
        // object identifier.
        pendingRequests.add(getReconciliationRequest);
        notify();
    }

    /**
     * Send a Notification
     *
     * @param sendNotificationRequest the request containing the identifier of the object to send the notification
     */
    public synchronized void sendNotification(NotificationRequest sendNotificationRequest) {
        sylavexLogger.severe("sendNotification()");
        if (!pendingRequests.isEmpty()) {
            if (sylavexLogger.isLoggable(Level.SEVERE)) {
                sylavexLogger.severe("[NepClientExtended] - sendNotification() there is already a request in the list!!!");
            }
        }
        // A NotificationRequest enters the same queue as the GetDataRequests, so the list holds
        // mixed SylavexRequest subtypes.
        pendingRequests.add(sendNotificationRequest);
        notify();
    }


    /**
     * Runs one GetDataRequest in these steps: build or reuse the client, map the filter and view
     * to server parameters and send a get-data request. The rows are parsed into Transaction or
     * Reconciliation objects, and a second request fetches the ticket or report when a single
     * object is asked for. The result goes to one of four extendedCallback methods, chosen by the
     * view and by whether objectIdentifier is null. Failures are reported as ERROR with code 108
     * through that same choice.
     */
    protected final void processGetRequest(GetDataRequest getDataRequest, String clientId, String clientCode) {

        if (sylavexLogger.isLoggable(Level.INFO))
            sylavexLogger.info("Processing get request...");

        boolean error = false;

        // A null callback leaves error true, and the final block also needs the callback, so such
        // a request ends without any report.
        if (extendedCallback == null) {
            error = true;
            if (sylavexLogger.isLoggable(Level.SEVERE))
                sylavexLogger.severe("The extended callback is null!");
        }

        if (!error) {

            UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "Loading data...", MessageCode.LOADING_DATA);
            // The progress message is posted through uiCallback before the network work.
            uiCallback.postUIRequest(uiRequest);

            // creation du client
            String[] nepwebUrlList = getDataRequest.getNepWebUrlList();
            LoadBalancingAlgorithm loadBalancingAlgorithm = getDataRequest.getLoadBalancingAlgorithm();
            // An empty URL list skips all work and goes to the error report.
            if (nepwebUrlList.length > 0) {
                // creation du client seulement la premiere fois
                if (nepWebClient == null) {
                    nepWebClient = new NepWebClient(nepwebUrlList, loadBalancingAlgorithm.code, context, true);
                    nepWebClient.credentials = new Credentials(getDataRequest.getUsername(),
                            clientId, clientCode, null, null, null);
                }

                try {
                    // Each filter value defaults to -1 and is sent as -1 when the request has no
                    // filter.
                    int nPage = -1;
                    int nPerPage = -1;
                    int nPeriodCount = -1;
                    int nPeriod = -1;

                    if (getDataRequest.getRequestFilter() != null) {
                        nPage = getDataRequest.getRequestFilter().getPage();
                        nPerPage = getDataRequest.getRequestFilter().getPerPage();
                        nPeriodCount = getDataRequest.getRequestFilter().getPeriodCount();
                        TimePeriod timePeriod = getDataRequest.getRequestFilter().getTimePeriod();
                        // HOUR, DAY and MONTH become 1, 2 and 3, and any other period leaves -1. A
                        // null period makes the switch throw NullPointerException, which the catch
                        // turns into error 108.
                        switch (timePeriod) {
                            case HOUR:
                                nPeriod = 1;
                                break;
                            case DAY:
                                nPeriod = 2;
                                break;
                            case MONTH:
                                nPeriod = 3;
                                break;
                            default:
                                break;
                        }
                    }
                    String strViewName = null;
                    // Only the transaction and reconciliation views get a server view name. For
                    // any other view strViewName stays null and the request is still sent. Neither
                    // result branch below runs, so no callback is made.
                    switch (getDataRequest.getViewName()) {
                        case Transaction_View:
                            strViewName = "View_Transaction";
                            break;
                        case Reconciliation_View:
                            strViewName = "View_Session";
                            break;
                        default:
                            break;
                    }
                    String strObjectIdentifier = getDataRequest.getObjectIdentifier();
                    // identifier = -1
                    if (strObjectIdentifier != null) {
                        if (sylavexLogger.isLoggable(Level.INFO))
                            sylavexLogger.info("objectIdentifier: " + strObjectIdentifier);
                        if (strObjectIdentifier.equalsIgnoreCase("-1")) {
                            error = true;
                        }
                    }
                    if (!error) {

                        // Filter values go in the order period count, period, page, per page; the
                        // identifier may be null.
                        XPDERequest theXPDERequest = XpdeRequestFactory.createGetDataRequest(getDataRequest.getUsername(),
                                getDataRequest.getPermanentToken(),
                                strViewName,
                                nPeriodCount,
                                nPeriod,
                                nPage,
                                nPerPage,
                                strObjectIdentifier);
                        XPDEResponse theXPDEResponse = nepWebClient.sendRequest(theXPDERequest); // send

                        String strResult = XpdeRequestFactory.getGlobalResult(theXPDEResponse);
                        List<Integer> listTagError = XpdeRequestFactory.getExtendedResultList(theXPDEResponse);

                        // The response starts with the first reply's status and error codes. A
                        // failing ticket or report fetch below can overwrite both.
                        GetDataResponse theGetDataResponse = new GetDataResponse(strResult, listTagError);

                        if (getDataRequest.getViewName() == ViewName.Transaction_View) { // Transactions request

                            // parseTransactions returns null when the reply has no body. The null
                            // check below then skips the ticket fetch.
                            List<Transaction> transactionList = parseTransactions(theXPDEResponse);
                            theGetDataResponse.setTransactionList(transactionList);
                            // if there is only one transaction and the OI is filled => we ask the detail to the server (print ticket)
                            if (transactionList != null && transactionList.size() == 1 && strObjectIdentifier != null) {

                                // get the duplicate data
                                XPDERequest theXPDERequestDuplicate = XpdeRequestFactory.createTransactionTicketRequest(strObjectIdentifier,
                                        getDataRequest.getUsername(),
                                        getDataRequest.getPermanentToken(),
                                        null, // NO SEND
                                        -1, nepWebClient.credentials); // NO SEND
                                // send
                                XPDEResponse theDuplicateXPDEResponse = nepWebClient.sendRequest(theXPDERequestDuplicate);

                                // If the ticket fetch fails, its result replaces the global status
                                // and its codes are appended to the first list, or used alone when
                                // that list is null. On success the first reply's status and codes
                                // are kept, and the tickets are filled in either case.
                                String strResultDuplicate = XpdeRequestFactory.getGlobalResult(theDuplicateXPDEResponse);
                                List<Integer> listTagErrorDuplicate = XpdeRequestFactory.getExtendedResultList(theDuplicateXPDEResponse);
                                if (!strResultDuplicate.equalsIgnoreCase(ResultEnumeration.SUCCESS.value)) {
                                    theGetDataResponse.setGlobalStatus(strResultDuplicate);
                                    if (listTagError != null) {
                                        listTagError.addAll(listTagErrorDuplicate);
                                        theGetDataResponse.setExtendedResultList(listTagError);
                                    } else
                                        theGetDataResponse.setExtendedResultList(listTagErrorDuplicate);
                                }

                                // set the tickets
                                fillTransactionTickets(theDuplicateXPDEResponse, transactionList.get(0));
                            }

                            // A non-null identifier selects getTransactionEnded even when zero or
                            // several rows came back. The ticket fetch above ran only for exactly
                            // one row.
                            if (strObjectIdentifier != null) // requete d'une seule transaction
                                extendedCallback.getTransactionEnded(theGetDataResponse);
                            else
                                extendedCallback.getTransactionListEnded(theGetDataResponse);

                        } else if (getDataRequest.getViewName() == ViewName.Reconciliation_View) { // Reconciliations request
                            // Rows become Reconciliation objects. A null list again skips the
                            // report fetch.
                            List<Reconciliation> reconciliationList = parseReconciliations(theXPDEResponse);
                            theGetDataResponse.setReconciliationList(reconciliationList);

                            // if there is only one batch and the OI is filled => we ask the detail to the server (print ticket)
                            if (reconciliationList != null && reconciliationList.size() == 1 && strObjectIdentifier != null) {

                                // get the session print
                                XPDERequest theXPDERequestPrint = XpdeRequestFactory.createReconciliationTicketRequest(strObjectIdentifier,
                                        getDataRequest.getUsername(),
                                        getDataRequest.getPermanentToken(),
                                        null, // NO SEND
                                        -1, // NO SEND
                                        nepWebClient.credentials);
                                // send
                                XPDEResponse theXPDEResponsePrint = nepWebClient.sendRequest(theXPDERequestPrint);

                                // Same merging rule as for the transaction ticket: a failing
                                // report fetch replaces the status and adds its codes.
                                String strResultPrint = XpdeRequestFactory.getGlobalResult(theXPDEResponsePrint);
                                List<Integer> listTagErrorPrint = XpdeRequestFactory.getExtendedResultList(theXPDEResponsePrint);
                                if (!strResultPrint.equalsIgnoreCase(ResultEnumeration.SUCCESS.value)) {
                                    theGetDataResponse.setGlobalStatus(strResultPrint);
                                    if (listTagError != null) {
                                        listTagError.addAll(listTagErrorPrint);
                                        theGetDataResponse.setExtendedResultList(listTagError);
                                    } else
                                        theGetDataResponse.setExtendedResultList(listTagErrorPrint);
                                }

                                // set the report
                                fillReconciliationReport(theXPDEResponsePrint, reconciliationList.get(0));
                            }

                            // The callback choice mirrors the transaction branch: a given
                            // identifier means getReconciliationEnded.
                            if (strObjectIdentifier != null) // requete d'une seule session
                                extendedCallback.getReconciliationEnded(theGetDataResponse);
                            else
                                extendedCallback.getReconciliationListEnded(theGetDataResponse);

                        }
                    }
                } catch (Exception e) {
                    // Any exception ends in the error report below. That includes a
                    // NumberFormatException from an amount field and a failure in either request.
                    error = true;
                    e.printStackTrace();
                }
            } else {
                error = true;
            }
        }

        // Every failure path reports the single code 108 with ERROR, through the same callback
        // that a success would have used.
        if (error && extendedCallback != null) {

            // error
            List<Integer> errorsList = new ArrayList<Integer>(1);
            errorsList.add(108);
            GetDataResponse theGetDataResponse = new GetDataResponse(ResultEnumeration.ERROR.value, errorsList); // global error

            // The callback is picked again from the view name and the identifier. Views other than
            // the two handled here get no report.
            switch (getDataRequest.getViewName()) {
                case Transaction_View:
                    if (getDataRequest.getObjectIdentifier() != null)
                        extendedCallback.getTransactionEnded(theGetDataResponse);
                    else
                        extendedCallback.getTransactionListEnded(theGetDataResponse);
                    break;
                case Reconciliation_View:
                    if (getDataRequest.getObjectIdentifier() != null)
                        extendedCallback.getReconciliationEnded(theGetDataResponse);
                    else
                        extendedCallback.getReconciliationListEnded(theGetDataResponse);
                    break;
                default:
                    break;
            }

        }
    }


    /**
     * Maps get-data rows to Transaction objects by field id, compared ignoring case; responseBody
     * must be non-null. Returns null when the reply has no get-data part or no body, and an empty
     * list when the body has no rows. Unknown ids, and fields with a null or empty value, never
     * reach a setter.
     */
    private static List<Transaction> parseTransactions(XPDEResponse xpdeResponse) {
        List<Transaction> listTransaction = null;

        com.sylavex.common.nepsa.xml.simplexml.xpde.GetDataResponse getDataResponse = xpdeResponse.responseBody.getDataResponse;

        // Body
        GetDataBody getDataBody;

        if (getDataResponse == null)
            getDataBody = null;
        else if (getDataResponse.body == null)
            getDataBody = null;
        else
            getDataBody = getDataResponse.body;

        // Row list
        List<Row> rowList;

        if (getDataBody == null)
            rowList = null;
        else
            rowList = getDataBody.rowList;

        if (getDataBody != null) {
            // The row list is taken as non-null whenever a body exists, since it sizes the result.
            listTransaction = new ArrayList<Transaction>(rowList.size());

            for (Row row : rowList) {

                Transaction transaction = new Transaction();

                // Each field is tested against every id. If a row repeats an id, the last
                // non-empty value wins.
                for (RowField rowField : row.fieldList) {

                    if (rowField.id.equalsIgnoreCase("merchantTransactionIdentifier")) {
                        if (rowField.val != null && !rowField.val.isEmpty())
                            transaction.setIdentifier(rowField.val);
                    }

                    if (rowField.id.equalsIgnoreCase("transactionType")) {
                        if (rowField.val != null && !rowField.val.isEmpty())
                            transaction.setType(rowField.val);
                    }

                    if (rowField.id.equalsIgnoreCase("transactionAmountFormated")) {
                        if (rowField.val != null && !rowField.val.isEmpty())
                            transaction.setAmountAlpha(rowField.val);
                    }

                    if (rowField.id.equalsIgnoreCase("transactionStatus")) {
                        if (rowField.val != null && !rowField.val.isEmpty())
                            transaction.setStatus(rowField.val);
                    }

                    if (rowField.id.equalsIgnoreCase("transactionAppliLocalTime")) {
                        if (rowField.val != null && !rowField.val.isEmpty())
                            transaction.setDateTime(rowField.val);
                    }

                    if (rowField.id.equalsIgnoreCase("login")) {
                        if (rowField.val != null && !rowField.val.isEmpty())
                            transaction.setUserLogin(rowField.val);
                    }

                    if (rowField.id.equalsIgnoreCase("scheme")) {
                        if (rowField.val != null && !rowField.val.isEmpty())
                            transaction.setScheme(rowField.val);
                    }

                    if (rowField.id.equalsIgnoreCase("terminal")) {
                        if (rowField.val != null && !rowField.val.isEmpty())
                            transaction.setTerminalSerialNumber(rowField.val);
                    }

                    if (rowField.id.equalsIgnoreCase("realisationMode")) {
                        if (rowField.val != null && !rowField.val.isEmpty())
                            transaction.setDetailedStatus(rowField.val);
                    }

                    if (rowField.id.equalsIgnoreCase("transactionUploadStatus")) {
                        if (rowField.val != null && !rowField.val.isEmpty())
                            transaction.setReconciliationStatus(rowField.val);
                    }

                    // transactionAmount must be a plain integer string such as "1250". Anything
                    // else throws NumberFormatException, which ends the whole get request as an
                    // error.
                    if (rowField.id.equalsIgnoreCase("transactionAmount")) {
                        if (rowField.val != null && !rowField.val.isEmpty())
                            transaction.setAmountInCents(Long.parseLong(rowField.val));
                    }

                    // Only "EUR", ignoring case, yields a Currency, with 2 fraction digits and ISO
                    // 4217 numeric code 978. Any other code leaves the currency unset.
                    if (rowField.id.equalsIgnoreCase("transactionCurrencyAlpha")) {
                        if (rowField.val != null && !rowField.val.isEmpty()) {
                            if (rowField.val.equalsIgnoreCase("EUR")) {
                                transaction.setCurrency(new Currency(rowField.val, 2, 978));
                            }
                        }
                    }
                }
                listTransaction.add(transaction);
            }
        }

        if (sylavexLogger.isLoggable(Level.INFO)) {
            if (listTransaction != null)
                sylavexLogger.info("Transaction list size : " + listTransaction.size());
            else
                sylavexLogger.info("Transaction list is null");
        }

        return listTransaction;
    }

    /**
     * Reads ticket texts from the TLV app tags of the first transaction data in a ticket reply and
     * stores the customer and handwritten ones on the transaction. Both setters run every time, so
     * an absent tag sets that ticket to null.
     */
    private static void fillTransactionTickets(XPDEResponse xpdeResponse, Transaction transaction) {

        String strCustomerTicket = null;
        String strMerchantTicket = null;
        String strHandwrittenTicket = null;

        ResponseBody responseBody = xpdeResponse.responseBody;
        // When responseBody exists, its transaction data list must hold at least one entry. get(0)
        // on an empty list throws and is not caught here, so the caller's catch handles it.
        TransactionData transactionData = (responseBody == null) ? null : responseBody.transactionDataList.get(0);
        String strAppTags = (transactionData == null) ? null : transactionData.appTags;
        // duplicate data ?
        if (strAppTags != null && !strAppTags.isEmpty()) {
            try {
                // Parsing errors are logged by the catch below. Tickets decoded before the failure
                // are still stored.
                TlvParser duplicateTags = new TlvParser(strAppTags);
                for (TlvElement theAppTagElement : duplicateTags) {
                    switch (theAppTagElement.tag) {
                        case 14672664:
                            // Each ticket value holds hex digits as text. The bytes become a hex
                            // string, hexToBytes turns that into raw bytes, and those are read
                            // with the platform default charset.
                            byte[] baMerchantText = HexUtils.hexToBytes(new String(theAppTagElement.value));
                            if (baMerchantText != null) {
                                strMerchantTicket = new String(baMerchantText);
                            }
                            break;
                        case 14672663:
                            byte[] baCustomerText = HexUtils.hexToBytes(new String(theAppTagElement.value));
                            if (baCustomerText != null) {
                                strCustomerTicket = new String(baCustomerText);
                            }
                            break;
                        case 14672755:
                            byte[] baHandwrittenText = HexUtils.hexToBytes(new String(theAppTagElement.value));
                            if (baHandwrittenText != null) {
                                strHandwrittenTicket = new String(baHandwrittenText);
                            }
                            break;
                        default:
                            // do nothing
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                sylavexLogger.info("fillTicketsFromDuplicateResponse() " + e);
            }
        }
        transaction.setCustomerTicket(strCustomerTicket);
        transaction.setHandwrittenTicket(strHandwrittenTicket);
    }

    /**
     * Stores a report reply's print output as the reconciliation's report, decoded with the
     * platform default charset. Without a response body or print output, the report is set to
     * null.
     */
    private static void fillReconciliationReport(XPDEResponse xpdeResponse, Reconciliation reconciliation) {

        String strReport = null;

        ResponseBody responseBody = xpdeResponse.responseBody;
        PrintOutput printOutput = (responseBody == null) ? null : responseBody.printOutput;
        if (printOutput != null) {
            strReport = new String(printOutput.getData());
        }

        reconciliation.setReport(strReport);
    }


    /**
     * Maps get-data rows to Reconciliation objects with the same null rules as parseTransactions.
     * It returns null when there is no get-data part or body, an empty list when there are no
     * rows, and it skips null or empty values.
     */
    private static List<Reconciliation> parseReconciliations(XPDEResponse xpdeResponse) {
        List<Reconciliation> listSessions = null;

        com.sylavex.common.nepsa.xml.simplexml.xpde.GetDataResponse getDataResponse = xpdeResponse.responseBody.getDataResponse;

        // Body
        GetDataBody getDataBody;

        if (getDataResponse == null)
            getDataBody = null;
        else if (getDataResponse.body == null)
            getDataBody = null;
        else
            getDataBody = getDataResponse.body;

        // Row list
        List<Row> rowList;

        if (getDataBody == null)
            rowList = null;
        else
            rowList = getDataBody.rowList;

        if (getDataBody != null) {
            listSessions = new ArrayList<Reconciliation>(rowList.size());

            for (Row row : rowList) {

                Reconciliation reconciliation = new Reconciliation();

                for (RowField rowField : row.fieldList) {

                    // The identifier joins session number and application identifier as
                    // "session-application", whatever order the fields arrive in. Example:
                    // applicationIdentifier "3" then sessionNumber "12" stores "3", then "12-3".
                    // The reverse order stores "12", then "12-3".
                    if (rowField.id.equalsIgnoreCase("sessionNumber")) {
                        if (rowField.val != null && !rowField.val.isEmpty()) {
                            boolean set = true;
                            if (reconciliation.getIdentifier() != null && !reconciliation.getIdentifier().isEmpty()) {
                                set = false;
                                reconciliation.setIdentifier(rowField.val + "-" + reconciliation.getIdentifier());
                            }
                            if (set)
                                reconciliation.setIdentifier(rowField.val);
                        }
                    }

                    if (rowField.id.equalsIgnoreCase("applicationIdentifier")) {
                        if (rowField.val != null && !rowField.val.isEmpty()) {
                            boolean set = true;
                            if (reconciliation.getIdentifier() != null && !reconciliation.getIdentifier().isEmpty()) {
                                set = false;
                                reconciliation.setIdentifier(reconciliation.getIdentifier() + "-" + rowField.val);
                            }
                            if (set)
                                reconciliation.setIdentifier(rowField.val);
                        }
                    }

                    if (rowField.id.equalsIgnoreCase("sessionAppliLocalTime")) {
                        if (rowField.val != null && !rowField.val.isEmpty())
                            reconciliation.setDateTime(rowField.val);
                    }

                    if (rowField.id.equalsIgnoreCase("status")) {
                        if (rowField.val != null && !rowField.val.isEmpty())
                            reconciliation.setStatus(rowField.val);
                    }


                    // Counts are kept as the strings sent. The zero test below compares them with
                    // "0" as text, so "00" does not count as zero.
                    if (rowField.id.equalsIgnoreCase("nbDebit")) {
                        if (rowField.val != null && !rowField.val.isEmpty())
                            reconciliation.setDebitCount(rowField.val);
                    }

                    if (rowField.id.equalsIgnoreCase("totalAmountDebit")) {
                        if (rowField.val != null && !rowField.val.isEmpty())
                            reconciliation.setDebitAmountAlpha(rowField.val);
                    }

                    if (rowField.id.equalsIgnoreCase("nbReversalDebit")) {
                        if (rowField.val != null && !rowField.val.isEmpty())
                            reconciliation.setReversalCount(rowField.val);
                    }

                    if (rowField.id.equalsIgnoreCase("totalAmountReversalDebit")) {
                        if (rowField.val != null && !rowField.val.isEmpty())
                            reconciliation.setReversalAmountAlpha(rowField.val);
                    }

                    if (rowField.id.equalsIgnoreCase("nbRefund")) {
                        if (rowField.val != null && !rowField.val.isEmpty())
                            reconciliation.setRefundCount(rowField.val);
                    }

                    if (rowField.id.equalsIgnoreCase("totalAmountRefund")) {
                        if (rowField.val != null && !rowField.val.isEmpty())
                            reconciliation.setRefundAmountAlpha(rowField.val);
                    }
                }

                // all counts at 0: use the closing payment values instead
                if (reconciliation.getDebitCount() != null && reconciliation.getRefundCount() != null
                        && reconciliation.getReversalCount() != null) {
                    // When all three counts are present and equal to "0", a second pass over the
                    // same row copies the closing-payment count and amount into the debit fields.
                    // Unlike the first pass, it also writes null or empty values. Example:
                    // nbDebit, nbRefund and nbReversalDebit all "0" with nbCLOSING_PAYMENT "4"
                    // give a debit count of "4".
                    if (reconciliation.getDebitCount().contentEquals("0")
                            && reconciliation.getRefundCount().contentEquals("0")
                            && reconciliation.getReversalCount().contentEquals("0")) {
                        for (RowField rowField : row.fieldList) {
                            if (rowField.id.equalsIgnoreCase("nbCLOSING_PAYMENT")) {
                                reconciliation.setDebitCount(rowField.val);
                            }
                            if (rowField.id.equalsIgnoreCase("totalAmountCLOSING_PAYMENT")) {
                                reconciliation.setDebitAmountAlpha(rowField.val);
                            }
                        }
                    }
                }

                listSessions.add(reconciliation);
            }
        }

        if (sylavexLogger.isLoggable(Level.INFO)) {
            if (listSessions != null)
                sylavexLogger.info("Reconciliation list size : " + listSessions.size());
            else
                sylavexLogger.info("Reconciliation list is null");
        }

        return listSessions;
    }

    /**
     * Asks the server for a password reset and reports through uiCallback.loginEnded. After a
     * reply the result is SUCCESS or REFUSED. It is ERROR with code 13 without a context, code 7
     * without URLs and 108 on any exception. The reset request carries only username, clientID and
     * clientCode; clientSecret goes only into the client credentials.
     */
    protected final void processResetPasswordRequest(LoginRequest loginRequest, String clientID, String clientSecret, String clientCode) {
        if (sylavexLogger.isLoggable(Level.INFO))
            sylavexLogger.info("Processing reset password request...");

        List<Integer> errorList = new ArrayList<Integer>(1);

        if (context == null) {
            errorList.add(13); // Client non initialisé -> veuillez donner un context au client
            uiCallback.loginEnded(new LoginResponse(ResultEnumeration.ERROR.value, errorList, null, null, null, -1, null, null, -1, null));
            return;
        }

        try {
            // creation du client
            String[] nepwebUrlList = loginRequest.getNepwebUrlList();
            LoadBalancingAlgorithm loadBalancingAlgorithm = loginRequest.getLoadBalancingAlgorithm();
            if (nepwebUrlList == null || nepwebUrlList.length == 0) {
                errorList.add(7); // Racine des url des serveurs Sylavex non renseignée
                uiCallback.loginEnded(new LoginResponse(ResultEnumeration.ERROR.value, errorList, null, null, null, -1, null, null, -1, null));
                return;
            }
            // This local client shadows the field, so the flow neither reuses nor replaces the
            // client kept for get and notification requests.
            NepWebClient nepWebClient = new NepWebClient(nepwebUrlList, loadBalancingAlgorithm.code, context, true);
            nepWebClient.credentials = new Credentials(loginRequest.getUsername(), clientID, clientSecret, null, null, null);

            // Affichage du message → serveur monétique …
            UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "Authentification serveur Monétique...", MessageCode.SYLAVEX_SERVER_AUTHENTICATION);
            uiCallback.postUIRequest(uiRequest);

            // wait 1s
            HexUtils.sleep(1000);

            String userMsg;
            String resultCode;

            XPDERequest theXPDERequest = XpdeRequestFactory.createResetPasswordRequest(loginRequest.getUsername(), clientID, clientCode);
            XPDEResponse theXPDEResponse = nepWebClient.sendRequest(theXPDERequest); // send

            boolean statusOK = false;
            if (theXPDEResponse != null) {
                // Only an exact, case-sensitive SUCCESS counts. A reply without a response body or
                // global status throws here, and the catch then reports error 108.
                if (theXPDEResponse.responseBody.globalStatus.result.contentEquals(ResultEnumeration.SUCCESS.value))
                    statusOK = true;
            }

            if (statusOK) {
                resultCode = ResultEnumeration.SUCCESS.value;
                // Both outcomes show the same text, so the user learns nothing about whether the
                // account exists; only resultCode differs.
                userMsg = "Si ce compte existe, un mot de passe temporaire sera envoyé à l'adresse email associée à ce compte.";
            } else {
                resultCode = ResultEnumeration.REFUSED.value;
                userMsg = "Si ce compte existe, un mot de passe temporaire sera envoyé à l'adresse email associée à ce compte.";
            }

            // A QUESTION dialog with a 30000 ms timeout and one validate button. Its returned
            // answer is ignored, and loginEnded follows once postUIRequest returns.
            uiRequest = new UIRequest(ActionType.QUESTION, userMsg, 30000L, false, validButtons, MessageCode.UNKNOWN);
            uiCallback.postUIRequest(uiRequest);

            // call callback
            uiCallback.loginEnded(new LoginResponse(resultCode, errorList, null, null, null, -1, null, null, -1, null));

        } catch (Exception e) {
            if (sylavexLogger.isLoggable(Level.SEVERE))
                sylavexLogger.severe("processResetPasswordRequest(): Exception " + e);

            errorList.add(108);
            uiCallback.loginEnded(new LoginResponse(ResultEnumeration.ERROR.value, errorList, null, null, null, -1, null, null, -1, null));
        }
    }


    /**
     * Sends a password change and reports through uiCallback.loginEnded with the same error codes
     * as the reset flow, plus code 7 when the token lacks the expected prefix. The message shown
     * to the user comes from the server's "info" property when there is one.
     */
    protected final void processChangePasswordRequest(LoginRequest loginRequest, String clientID, String clientSecret, String clientCode) {


        if (sylavexLogger.isLoggable(Level.INFO))
            sylavexLogger.info("Processing change password request...");

        List<Integer> errorList = new ArrayList<Integer>(1);

        if (context == null) {
            errorList.add(13); // Client non initialisé -> veuillez donner un context au client
            uiCallback.loginEnded(new LoginResponse(ResultEnumeration.ERROR.value, errorList, null, null, null, -1, null, null, -1, null));
            return;
        }

        try {
            // creation du client
            String[] nepwebUrlList = loginRequest.getNepwebUrlList();
            LoadBalancingAlgorithm loadBalancingAlgorithm = loginRequest.getLoadBalancingAlgorithm();
            if (nepwebUrlList == null || nepwebUrlList.length == 0) {
                errorList.add(7); // Racine des url des serveurs Sylavex non renseignée
                uiCallback.loginEnded(new LoginResponse(ResultEnumeration.ERROR.value, errorList, null, null, null, -1, null, null, -1, null));
                return;
            }

            // Same local client as in the reset flow; the nepWebClient field is left untouched.
            NepWebClient nepWebClient = new NepWebClient(nepwebUrlList, loadBalancingAlgorithm.code, context, true);
            nepWebClient.credentials = new Credentials(loginRequest.getUsername(), clientID, clientSecret, null, null, null);

            // Affichage du message → serveur monétique …
            UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "Authentification serveur Monétique...", MessageCode.SYLAVEX_SERVER_AUTHENTICATION);
            uiCallback.postUIRequest(uiRequest);

            // wait 1s
            HexUtils.sleep(1000);

            XPDERequest theXPDERequest;

            String userMsg;
            String resultCode;

            // The token must start with the fixed prefix, and String.replace then removes every
            // occurrence of it: the prefix followed by "abc" sends "abc". The new password goes
            // with language "fr".
            if (loginRequest.getToken() != null && loginRequest.getToken().startsWith("__CH@NG3_P@SSW0RD__")) {
                String token = loginRequest.getToken().replace("__CH@NG3_P@SSW0RD__", "");
                theXPDERequest = XpdeRequestFactory.createChangePasswordRequest(loginRequest.getUsername(), loginRequest.getPassword(), "fr", clientID, clientCode, token);
            } else {
                // A missing or unprefixed token reuses code 7, the same code as a missing URL
                // list.
                errorList.add(7);
                uiCallback.loginEnded(new LoginResponse(ResultEnumeration.ERROR.value, errorList, null, null, null, -1, null, null, -1, null));
                return;
            }

            XPDEResponse theXPDEResponse = nepWebClient.sendRequest(theXPDERequest); // send

            boolean statusOK = false;
            // Same exact, case-sensitive SUCCESS test as in the reset flow.
            if (theXPDEResponse != null) {
                if (theXPDEResponse.responseBody.globalStatus.result.contentEquals(ResultEnumeration.SUCCESS.value))
                    statusOK = true;
            }

            if (statusOK) {
                resultCode = ResultEnumeration.SUCCESS.value;
                userMsg = "Modification OK";
            } else {
                resultCode = ResultEnumeration.REFUSED.value;
                userMsg = "Echec modification";
            }

            // message du serveur
            if (theXPDEResponse != null) {
                // The first transaction data's "info" property, if any, replaces the default text.
                // A null list or user there throws, and the whole flow becomes error 108.
                if (theXPDEResponse.responseBody != null) {
                    if (!theXPDEResponse.responseBody.transactionDataList.isEmpty()) {
                        TransactionData transactionData = theXPDEResponse.responseBody.transactionDataList.get(0);
                        if (transactionData != null) {
                            User user = transactionData.user;
                            for (Property property : user.propertyList) {
                                if (property.key.contentEquals("info")) {
                                    userMsg = property.value;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // The final dialog shows the server text or the default, with the same 30000 ms
            // timeout and single button.
            uiRequest = new UIRequest(ActionType.QUESTION, userMsg, 30000L, false, validButtons, MessageCode.UNKNOWN);
            uiCallback.postUIRequest(uiRequest);

            // call callback
            uiCallback.loginEnded(new LoginResponse(resultCode, errorList, null, null, null, -1, null, null, -1, null));

        } catch (Exception e) {

            if (sylavexLogger.isLoggable(Level.SEVERE))
                sylavexLogger.severe("processChangePasswordRequest(): Exception " + e);

            errorList.add(108);
            uiCallback.loginEnded(new LoginResponse(ResultEnumeration.ERROR.value, errorList, null, null, null, -1, null, null, -1, null));
        }
    }

    /**
     * Sends a duplicate request for the context and copies the reply into it. It copies the raw
     * response, the global result and extended results, the print output as customer ticket, and
     * then values from the TLV app tags. The tags are read last, so they override the global
     * result and customer ticket taken from the header and print output.
     */
    private void setDuplicateResponse(Credentials credentials, TransactionContext transactionContext) {
        // Demande des tags APP sur le serveur Monetique
        XPDERequest theDuplicateXPDERequest = XpdeRequestFactory.createDuplicateRequest(credentials, transactionContext);
        XPDEResponse theDuplicateXPDEResponse = nepWebClient.sendRequest(theDuplicateXPDERequest); // send duplicate

        transactionContext.duplicateResponse = theDuplicateXPDEResponse;

        ResponseBody responseBody;
        ResultEnumeration theTlvResult;

        // A null reply makes this line throw. processClosingRequest catches it and reports code 4.
        responseBody = theDuplicateXPDEResponse.responseBody;

        // status / extended results
        if (responseBody != null) {

            if (responseBody.globalStatus != null) {
                transactionContext.globalResult = responseBody.globalStatus.result;

                transactionContext.setExtendedResultList(responseBody.globalStatus.extendedResultList);
            }

            PrintOutput printOutput = responseBody.printOutput;
            if (printOutput != null) {
                // The print output is the first source for the customer ticket. A customer ticket
                // tag in the app tags below replaces it.
                transactionContext.customerTicket = new String(printOutput.getData());
            }
        }

        if (responseBody != null) {
            if (responseBody.transactionDataList != null) {
                // get(0) sits outside the try below, so an empty list throws to the caller instead
                // of being logged here.
                TransactionData duplicateTransactionData = responseBody.transactionDataList.get(0);
                String strAppTags = (duplicateTransactionData == null) ? null : duplicateTransactionData.appTags;
                if (duplicateTransactionData != null) {
                    try {
                        // duplicate data ?
                        if (strAppTags != null && !strAppTags.isEmpty()) {
                            TlvParser duplicateTags = new TlvParser(strAppTags);
                            for (TlvElement theAppTagElement : duplicateTags) {
                                // Each tag has its own try, so one bad value is logged and the
                                // remaining tags are still read.
                                try {
                                    switch (theAppTagElement.tag) {
                                        case 14672409:
                                            // The value is read as an integer: 1 gives SUCCESS, 2
                                            // gives REFUSED and any other number gives ERROR. Each
                                            // overrides the global result copied from the header.
                                            int result = TlvParser.toInt(theAppTagElement.value);
                                            if (result == 1) {
                                                theTlvResult = ResultEnumeration.SUCCESS;
                                                transactionContext.globalResult = theTlvResult.value;
                                            } else if (result == 2) {
                                                theTlvResult = ResultEnumeration.REFUSED;
                                                transactionContext.globalResult = theTlvResult.value;
                                            } else {
                                                theTlvResult = ResultEnumeration.ERROR;
                                                transactionContext.globalResult = theTlvResult.value;
                                            }
                                            break;
                                        case 14672642:
                                            String transactionIdentifier;
                                            // Identifier bytes are stored as hex text in a
                                            // ByteValue, and the authorization code below is
                                            // stored the same way. The card PAN bytes are read
                                            // directly as a string.
                                            transactionIdentifier = HexUtils.bytesToHex(theAppTagElement.value);
                                            transactionContext.transactionIdentifier = new ByteValue(transactionIdentifier);
                                            break;
                                        case -538738378:
                                            transactionContext.authorizationCode = new ByteValue(HexUtils.bytesToHex(theAppTagElement.value));
                                            break;
                                        case 14672716:
                                            transactionContext.cardPan = new String(theAppTagElement.value);
                                            break;
                                        case 14672755:
                                            // Ticket tags hold hex text decoded as in
                                            // fillTransactionTickets. Here a failed decode is left
                                            // to the per-tag catch.
                                            byte[] baHandwrittenText = HexUtils.hexToBytes(new String(theAppTagElement.value));
                                            transactionContext.handwrittenTicket = new String(baHandwrittenText);
                                            break;
                                        case 14672663:
                                            byte[] baCustomerText = HexUtils.hexToBytes(new String(theAppTagElement.value));
                                            transactionContext.customerTicket = new String(baCustomerText);
                                            break;
                                        case 14672664:
                                            byte[] baMerchantText = HexUtils.hexToBytes(new String(theAppTagElement.value));
                                            transactionContext.merchantTicket = new String(baMerchantText);
                                            break;
                                        default:
                                            // isLoggable(Level.ALL) is true only when the logger's
                                            // effective level is ALL. Unknown tags are therefore
                                            // logged, at INFO, only at the most verbose setting.
                                            if (sylavexLogger.isLoggable(Level.ALL))
                                                sylavexLogger.info("setDuplicateResponse(): ignore APP tag:" + Integer.toHexString(theAppTagElement.tag));
                                            break;
                                    }
                                } catch (Exception e) {
                                    if (sylavexLogger.isLoggable(Level.SEVERE))
                                        sylavexLogger.severe("setDuplicateResponse() 1 : Exception " + e);
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (sylavexLogger.isLoggable(Level.SEVERE))
                            sylavexLogger.severe("setDuplicateResponse(): Exception " + e);
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Ask Reservation Reference to the user
     *
     * @return SimpleEntry < String, Boolean> Reference, RefSponsor
     */
    private AbstractMap.SimpleEntry<String, Boolean> askReservationReference() {
        AbstractMap.SimpleEntry<String, Boolean> theResponse = null;
        // CASE: Reservation reference exchange
        String[] softButtonList = null;
        String validButton1 = VALIDATE_LABEL;
        // No Show
        String validButton_2 = "VALIDER (NO SHOW)";
        String cancelButton = CANCEL_LABEL;
        // The soft buttons are accept, accept as no-show, and cancel, in that order. The reply
        // names the button pressed by its text, not by its index.
        softButtonList = new String[3];
        softButtonList[0] = validButton1;
        softButtonList[1] = validButton_2;
        softButtonList[2] = cancelButton;
        // keys properties
        HashSet<String> theProperties = new HashSet<String>();
        theProperties.add("AlphaNum");
        // keys UI
        UIRequest keysUIRequest = new UIRequest(ActionType.KEYS_ENTRY, "ENTRER NUMERO DE DOSSIER / RRN", 300000L, false, softButtonList, 5, 32, MessageCode.RESERVATION_REFERENCE);
        keysUIRequest.setProperties(theProperties);
        // ask key entry
        String keysResult = uiCallback.postUIRequest(keysUIRequest);
        // A null or empty answer returns null, and the caller ends the closing request with code
        // 31.
        if (keysResult == null || keysResult.isEmpty()) {
            if (sylavexLogger.isLoggable(Level.SEVERE))
                sylavexLogger.severe("askReservationReference() key entry: is null or empty");
            return null;
        } else {
            if (sylavexLogger.isLoggable(Level.INFO))
                sylavexLogger.info("key entry: " + keysResult);
            // analyze result
            String results[] = keysResult.split(";");
            // The answer must read "button;text": "VALIDER;AB12" gives ("AB12", false) and
            // "VALIDER (NO SHOW);AB12" gives ("AB12", true). split drops trailing empty parts, so
            // "VALIDER;" has one part and returns null. Only the text up to a second ";" is kept
            // as the reference.
            if (results.length < 2) {
                if (sylavexLogger.isLoggable(Level.SEVERE))
                    sylavexLogger.severe("askReservationReference() key entry bad result" + keysResult);
                return null;
            } else {
                boolean accepted = results[0].contentEquals(validButton1);
                boolean refundSponsor = results[0].contentEquals(validButton_2);
                // Any other button text, the cancel label included, returns null.
                if (!accepted && !refundSponsor) {
                    if (sylavexLogger.isLoggable(Level.WARNING))
                        sylavexLogger.warning("askReservationReference() key entry refused");
                    return null;
                } else {
                    String sInputedData = results[1];
                    theResponse = new AbstractMap.SimpleEntry<String, Boolean>(sInputedData, refundSponsor);
                }
            }
        }

        return theResponse;
    }

    /**
     * Runs a closing request. It builds a TransactionContext from the request and takes a
     * reservation reference from the request or from the user. It fills the context from a
     * duplicate request and reports through uiCallback.transactionEnded. A missing reference ends
     * with code 31 and an exception with code 4. Otherwise the response carries whatever the
     * duplicate reply put in the context.
     */
    protected final void processClosingRequest(TransactionRequest closingRequest) {
        boolean error = false;

        if (sylavexLogger.isLoggable(Level.INFO))
            sylavexLogger.info("Closing Request...");

        UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "Closing Request...", MessageCode.HARDWARE_REPORT_CALL);
        uiCallback.postUIRequest(uiRequest);

        // The currency must be non-null. These reads happen before the try, so a null currency
        // throws to the caller with no transactionEnded call.
        long amount = closingRequest.getAmount();
        int digits = closingRequest.getCurrency().getFraction();
        String currencyCode = closingRequest.getCurrency().getAlphaCode();
        int numericalCode = closingRequest.getCurrency().getNumericalCode();

        String merchantTransactionIdentifier = closingRequest.getMerchantTransactionId();
        String merchantRefFreeText = closingRequest.getRefMerchantTransactionId();

        // The first constructor argument is fixed at 8 for this flow; the other values come
        // straight from the request.
        TransactionContext closingContext = new TransactionContext(8, amount, digits, currencyCode, numericalCode,
                merchantTransactionIdentifier, merchantRefFreeText, closingRequest.label, closingRequest.getPrivateData(),
                closingRequest.getLastDueDate());

        try {

            // "Please enter booking reference..."
            // écran de saisie de numéro de dossier de réservation
            String reservationReference = closingRequest.getReservationId();
            // A reference already in the request skips the prompt and keeps the default booking
            // mode.
            if (reservationReference == null || reservationReference.isEmpty()) {
                // ask reference
                AbstractMap.SimpleEntry<String, Boolean> resultEntry = askReservationReference();
                // Any missing part of the answer ends with code 31 and returns at once, so no
                // server request is sent.
                if (resultEntry == null || resultEntry.getKey() == null || resultEntry.getKey().isEmpty()
                        || resultEntry.getValue() == null) {
                    // error
                    TransactionResponse response = buildErrorResponse(31);
                    uiCallback.transactionEnded(response);
                    return;
                }
                reservationReference = resultEntry.getKey();
                // The no-show button sets booking mode 2; the plain accept button leaves the
                // default.
                if (resultEntry.getValue()) {
                    closingContext.bookingMode = 2;
                }
            }
            closingContext.bookingReference = reservationReference;

            // Needs nepWebClient built by an earlier get or notification request. With a null
            // client this throws, and the catch reports code 4.
            setDuplicateResponse(nepWebClient.credentials, closingContext);
        } catch (Exception e) {
            if (sylavexLogger.isLoggable(Level.SEVERE))
                sylavexLogger.severe("processClosingRequest(): Exception " + e);
            e.printStackTrace();
            error = true;
        }

        // Success here only means no exception was thrown. A refused or failed server result still
        // travels in the context.
        if (!error) {
            uiCallback.transactionEnded(toTransactionResponse(closingContext));
        } else {
            uiCallback.transactionEnded(buildErrorResponse(4));
        }
    }

    /**
     * Turns a filled TransactionContext into a TransactionResponse. It adds the terminal from the
     * client credentials, the test-card flag, a masked copy of the merchant ticket and a numeric
     * entry mode.
     */
    protected final TransactionResponse toTransactionResponse(TransactionContext transactionContext) {

        // Stays null, not false, when the context has no card flags.
        Boolean bIsTestCard = null;
        if (transactionContext.getCardFlags() != null)
            bIsTestCard = transactionContext.getCardFlags().hasFlag(CardFlag.TEST_CARD);

        String strTerminal = null;
        // The terminal is null while no shared client or credentials exist.
        if (nepWebClient != null && nepWebClient.credentials != null)
            strTerminal = nepWebClient.credentials.getTerminal();

        String strClientTicket;

        // mask
        if (transactionContext.merchantTicket != null) {
            if (transactionContext.panMask != null && !transactionContext.panMask.isEmpty()) {
                // The mask becomes a regex by turning each '#', '*' and '.' into \d, and every
                // match in the merchant ticket is replaced by the mask text. Example: mask
                // "4970********1234" becomes a pattern for 16 digits starting with 4970 and ending
                // with 1234, so "4970123456781234" in the ticket becomes "4970********1234".
                String strRegex = transactionContext.panMask.replace("#", "\\d").replace("*", "\\d").replace(".", "\\d");
                strClientTicket = transactionContext.merchantTicket.replaceAll(strRegex, transactionContext.panMask);
            } else
                strClientTicket = transactionContext.merchantTicket;
        } else
            strClientTicket = null;

        // The masked merchant ticket goes in as strClientTicket; the customer and handwritten
        // tickets pass unchanged.
        TransactionResponse response = new TransactionResponse(transactionContext.globalResult,
                transactionContext.getExtendedResultList(), transactionContext.responseCode, transactionContext.maskedPan,
                transactionContext.customerTicket, transactionContext.handwrittenTicket, transactionContext.ticketHeader, transactionContext.ticketFooter,
                transactionContext.cardScheme, transactionContext.panMask, transactionContext.cardBin, transactionContext.applicationLabel,
                strTerminal, false, 0, transactionContext.serverTransactionId, transactionContext.getTransactionDateTime(),
                transactionContext.merchantTransactionIdentifier,
                strClientTicket,
                transactionContext.cardHolderName,
                null,
                bIsTestCard,
                transactionContext.sendNotificationEnabled,
                transactionContext.cardToken,
                transactionContext.bookingReference,
                transactionContext.privateData);

        response.setAmount(transactionContext.amount);

        // Entry modes map to 1 through 13 in the order listed, and any other value gives 0. A null
        // entry mode leaves the response's entry mode unset.
        if (transactionContext.entryMode != null) {
            switch (transactionContext.entryMode) {
                case ENTRY_MODE_MANUAL:
                    response.setEntryMode(1);
                    break;
                case ENTRY_MODE_KEYED:
                    response.setEntryMode(2);
                    break;
                case ENTRY_MODE_FILE:
                    response.setEntryMode(3);
                    break;
                case ENTRY_MODE_SCANNED:
                    response.setEntryMode(4);
                    break;
                case ENTRY_MODE_MAGSTRIPE:
                    response.setEntryMode(5);
                    break;
                case ENTRY_MODE_MAGSTRIPE_FALLBACK:
                    response.setEntryMode(6);
                    break;
                case ENTRY_MODE_ICC:
                    response.setEntryMode(7);
                    break;
                case ENTRY_MODE_SYNC_ICC:
                    response.setEntryMode(8);
                    break;
                case ENTRY_MODE_NFC:
                    response.setEntryMode(9);
                    break;
                case ENTRY_MODE_TAPPED:
                    response.setEntryMode(10);
                    break;
                case ENTRY_MODE_EMV_CONTACTLESS:
                    response.setEntryMode(11);
                    break;
                case ENTRY_MODE_MOBILE:
                    response.setEntryMode(12);
                    break;
                case ENTRY_MODE_RFID:
                    response.setEntryMode(13);
                    break;
                default:
                    response.setEntryMode(0);
                    break;
            }
        }

        // Logging has its own try, so a failing toString cannot stop the response from being
        // returned.
        try {

            // affichage de la reponse
            if (sylavexLogger.isLoggable(Level.INFO))
                sylavexLogger.info(response.toString());
        } catch (Exception e) {

        }


        return response;
    }

}
