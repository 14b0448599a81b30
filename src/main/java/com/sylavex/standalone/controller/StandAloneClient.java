/*
 * Runs payment-terminal requests one at a time on a worker thread that waits on a shared queue.
 * login, startTransaction and getTerminalInformation add to that queue; run removes each request
 * and routes it by type. Login builds a NepWebClient, settles the merchant context and
 * authenticates, then stores the login response, URL, time gap and EMV settings in preferences. A
 * transaction either uses that client or rebuilds one from the stored login, lets the user pick a
 * store when several exist, and then hands the payment to a QR-code, scan or manual flow. The
 * outcome is mapped to a status, shown, printed and returned through the UI callback.
 */
package com.sylavex.standalone.controller;

import android.content.Context;
import android.os.Looper;

import com.sylavex.BufferingLogger;
import com.sylavex.common.client.callback.UIExtendedCallback;
import com.sylavex.CodeTable;
import com.sylavex.DeviceInfo;
import com.sylavex.DisplayFormat;
import com.sylavex.NepClientExtended;
import com.sylavex.NepWebClient;
import com.sylavex.common.client.model.NotificationRequest;
import com.sylavex.PaymentTransaction;
import com.sylavex.common.client.model.GetDataRequest;
import com.sylavex.PrefStore;
import com.sylavex.ReplyParameters;
import com.sylavex.TerminalAppContext;
import com.sylavex.TerminalInfoRequest;
import com.sylavex.TicketPrinter;
import com.sylavex.TransactionManual;
import com.sylavex.TransactionQRCode;
import com.sylavex.TransactionScan;
import com.sylavex.UiHelper;
import com.sylavex.UsbTerminalDevice;
import com.sylavex.XpdeRequestBuilder;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.ExtendedResult;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.client.model.SylavexRequest;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.client.model.TransactionType;
import com.sylavex.common.nepsa.xml.simplexml.xpde.EntryModeEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.HeaderParameterFile;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RowField;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sylavex SDK Stand Alone - NepClientExtended implementation.
 */
public class StandAloneClient extends NepClientExtended {

    /**
     * getVersion returns these two constants joined, and the constructor logs the same text at
     * INFO level.
     */
    private final static String VERSION = "2.0.7-a";
    private final static String REVISION = "-REV20443";

    // ===============================================================================================
    // Attributes
    // ===============================================================================================

    private DeviceInfo terminalInfo;

    private boolean initialised;
    private boolean ready;
    /**
     * Cleared at the start of each request in run and set by abort. processTransactionRequest
     * checks it before starting each payment flow, and adds extended result 30 when it is set.
     */
    private boolean aborted;
    private boolean transactionStarted;
    private boolean duplicateRequested;

    /**
     * Base preference key for the saved EMV settings. joinKey adds a store identifier to it, so
     * each store keeps its own copy and the empty store uses this bare key.
     */
    private final static String EMV_SETTINGS_FILE = "EmvSettings.dat";

    // ===============================================================================================
    // Constructors
    // ===============================================================================================

    public StandAloneClient(UICallback uiCallback, Logger logger, boolean bufferLog, Context context) {

        // BufferingLogger is shared across the library, so this choice applies to every later log
        // call. With buffering, output goes to the caller's logger; otherwise the delegate is
        // cleared.
        if( bufferLog == true ) {
            BufferingLogger.setDelegate(logger);
            BufferingLogger.enableBuffer();
        } else {
            BufferingLogger.setDelegate(null);
        }

        this.uiCallback = uiCallback;
        // extendedCallback is set only when the caller passes a UIExtendedCallback, and is null
        // otherwise.
        if( uiCallback instanceof UIExtendedCallback ) {
            this.extendedCallback = (UIExtendedCallback) uiCallback;
        } else {
            this.extendedCallback = null;
        }
        this.context = context;
        // Device id and model name from this device feed the login request, the terminal context
        // and the EMV settings built in loadEmvSettings.
        this.terminalInfo = new UsbTerminalDevice( context );

        if( BufferingLogger.instance.isLoggable( Level.INFO) ) {
            BufferingLogger.instance.info( "Sylavex StandAlone library: " + VERSION + REVISION );
        }
    }

    // ===============================================================================================
    // Public methods
    // ===============================================================================================

    @Override
    public void run() {
        // The loop only ends when wait() throws InterruptedException, which the catch at the
        // bottom turns into a "Stopped" log line. Any other exception from a handler leaves run().
        try {
            while (true) {

                // Wait for data to become available
                synchronized (this) {
                    // The isEmpty test runs in a loop under this monitor, so a spurious wake-up or
                    // a notify with nothing queued just waits again, and a request queued between
                    // the test and wait() cannot be missed. The synchronized enqueue methods
                    // notify on this same monitor.
                    while (requestQueue.isEmpty()){
                        wait();
                    }
                }

                // Extract data from received packet
                SylavexRequest request = requestQueue.remove(0);

                // Process data
                aborted = false;

                // Android allows Looper.prepare only once per thread and throws on a second call.
                // The null check lets every pass of this loop reach it safely, while the thread
                // gets a Looper before any handler needs one.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }

                // Request logging is wrapped so that a failing toString() never stops the request
                // from being handled.
                try {
                    if (BufferingLogger.instance.isLoggable( Level.INFO)) {
                        BufferingLogger.instance.info( request.toString());
                    }
                } catch (Exception e) {
                }

                // The labelled block lets the store-choice cancel path leave with break dispatch,
                // skipping processTransactionRequest, while still reaching the queue check below.
                dispatch: {
                    if (request instanceof LoginRequest) {

                        LoginRequest loginRequest = (LoginRequest) request;
                        // Fixed marker values in the password or token divert a login into the
                        // reset or change-password handlers. The change marker only needs to start
                        // the token, so the token can carry extra text after it. Anything else is
                        // an ordinary login.
                        if( loginRequest.getPassword()!=null &&
                                loginRequest.getPassword().contentEquals("__R3S3T_P@SSW0RD__")) {
                            processResetPasswordRequest( loginRequest,
                                                        terminalInfo.getDeviceId(),
                                                        null,
                                                        terminalInfo.getModelName() );
                        } else if ( loginRequest.getToken()!=null &&
                                loginRequest.getToken().startsWith("__CH@NG3_P@SSW0RD__")) {
                            processChangePasswordRequest( loginRequest,
                                    terminalInfo.getDeviceId(),
                                    null,
                                    terminalInfo.getModelName() );
                        } else {
                            processLoginRequest( loginRequest );
                        }

                    } else if (request instanceof TerminalInfoRequest) {

                        // Terminal information is not queried from the device: the answer carries
                        // placeholder text and 0.
                        uiCallback.getTerminalInformationEnded( new TerminalInformation( "Non disponible",
                                                                                        "Non disponible",
                                                                                        "Non disponible",
                                                                                        "Non disponible",
                                                                                        "Non disponible",
                                                                                        0 ));

                    } else if (request instanceof GetDataRequest) {

                        GetDataRequest posRequest = (GetDataRequest) request;
                        String deviceId = terminalInfo.getDeviceId();
                        terminalInfo.getModelName();
                        processGetRequest( posRequest,
                                           deviceId,
                                           null );

                    } else if (request instanceof NotificationRequest) {

                        NotificationRequest notifRequest = (NotificationRequest) request;
                        String deviceId = terminalInfo.getDeviceId();
                        terminalInfo.getModelName();
                        processNotificationRequest( notifRequest,
                                                     deviceId,
                                                     null );

                    } else if (request instanceof TransactionRequest) {

                        // With no client yet, sendPrintCommand tries to rebuild one from the
                        // stored login response. If it finds nothing usable, the stored base
                        // response is blanked, so the next attempt also fails until a new login
                        // succeeds.
                        if ((nepwebClient==null)&&!sendPrintCommand()) {
                            PrefStore.putPreference(context, "loginResponse", "");
                            nepwebClient = null;
                        }

                        // Store choice only happens when the login listed merchant stores. With
                        // exactly one store, its label is taken without asking the user.
                        if( nepwebClient != null &&
                            nepwebClient.listener.merchantStores.isEmpty()==false ) {
                            if( nepwebClient.listener.merchantStores.size()==1){
                                nepwebClient.listener.storeIdentifier = nepwebClient.listener.merchantStores.get(0).label;
                            } else {
                                // The menu shows each store's value, and the matching label
                                // becomes the store identifier. If the reply matches no value,
                                // storeIdentifier keeps whatever it held before.
                                String[] menuItems = new String[ nepwebClient.listener.merchantStores.size() ];
                                for( int i=0; i<menuItems.length; i++ ) {
                                    menuItems[i] = nepwebClient.listener.merchantStores.get(i).value;
                                }
                                UIRequest req = new UIRequest( ActionType.MENU,
                                        "Choix Ilot", 30000L, false, menuItems, MessageCode.UNKNOWN );

                                // A null or empty reply, meaning cancel or timeout after 30000 ms,
                                // ends the transaction with error code 31 before any payment flow
                                // starts.
                                String res = uiCallback.postUIRequest( req );
                                if( res == null || res.isEmpty() ) {
                                    uiCallback.transactionEnded( errorResponseForCode( 31 ));
                                    break dispatch;
                                }
                                for( int i=0; i<menuItems.length; i++ ) {
                                    if( nepwebClient.listener.merchantStores.get(i).value.contentEquals( res ) == true ) {
                                        nepwebClient.listener.storeIdentifier = nepwebClient.listener.merchantStores.get(i).label;
                                        break;
                                    }
                                }
                            }

                            // With a store chosen, sendPrintCommand reloads the response saved for
                            // that store under "loginResponse_" plus the identifier, along with
                            // its EMV settings. If none was saved, the client is dropped and the
                            // transaction fails.
                            if( nepwebClient!=null && nepwebClient.listener.storeIdentifier.isEmpty()==false ) {
                                if (sendPrintCommand() == false) {
                                    nepwebClient = null;
                                }
                            }
                        }

                        // This runs even when the client is null; processTransactionRequest then
                        // answers with an error response.
                        processTransactionRequest( (TransactionRequest) request );

                    } else {
                        if (BufferingLogger.instance.isLoggable( Level.SEVERE)) {
                            BufferingLogger.instance.severe( "processRequest() Unknown request !!!");
                        }
                    }
                }

                // In case of new requests received
                if (!requestQueue.isEmpty() && BufferingLogger.instance.isLoggable( Level.SEVERE)) {
                    BufferingLogger.instance.severe( "[StandAloneClient] - run() there is already a waiting request !!!");
                }
            }
        } catch (InterruptedException e) {
            // wait() throws this when the worker thread is interrupted, which is the only way
            // run() stops.
            if (BufferingLogger.instance.isLoggable( Level.INFO)) {
                BufferingLogger.instance.info( "[StandAloneClient] - Stopped");
            }
        }
    }

    // ===============================================================================================
    // Processing Methods
    // ===============================================================================================

    private void processRequest( SylavexRequest request ){

        // Same dispatch as run(), but for a single request outside the queue. Terminal info goes
        // through getPairedDevices(), and a cancelled store choice returns instead of breaking.
        aborted = false;

        // Same reason as in run(): Looper.prepare may be called only once per thread.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        try {
            if (BufferingLogger.instance.isLoggable( Level.INFO)) {
                BufferingLogger.instance.info( request.toString());
            }
        } catch (Exception e) {
        }

        // Process data
        if (request instanceof LoginRequest) {

            LoginRequest loginRequest = (LoginRequest) request;
            if( loginRequest.getPassword()!=null &&
                    loginRequest.getPassword().contentEquals("__R3S3T_P@SSW0RD__")) {
                processResetPasswordRequest( loginRequest,
                        terminalInfo.getDeviceId(),
                        null,
                        terminalInfo.getModelName() );
            } else if ( loginRequest.getToken()!=null &&
                    loginRequest.getToken().startsWith("__CH@NG3_P@SSW0RD__")) {
                processChangePasswordRequest( loginRequest,
                        terminalInfo.getDeviceId(),
                        null,
                        terminalInfo.getModelName() );
            } else {
                processLoginRequest( loginRequest );
            }

        } else if (request instanceof TerminalInfoRequest) {

            getPairedDevices();

        } else if (request instanceof GetDataRequest) {

            GetDataRequest posRequest = (GetDataRequest) request;
            String deviceId = terminalInfo.getDeviceId();
            terminalInfo.getModelName();
            processGetRequest( posRequest,
                    deviceId,
                    null );

        } else if (request instanceof NotificationRequest) {

            NotificationRequest notifRequest = (NotificationRequest) request;
            String deviceId = terminalInfo.getDeviceId();
            terminalInfo.getModelName();
            processNotificationRequest( notifRequest,
                    deviceId,
                    null );

        } else if (request instanceof TransactionRequest) {

            if ((nepwebClient==null)&&!sendPrintCommand()) {
                PrefStore.putPreference(context, "loginResponse", "");
                nepwebClient = null;
            }

            if( nepwebClient != null &&
                nepwebClient.listener.merchantStores.isEmpty()==false ) {
                if( nepwebClient.listener.merchantStores.size()==1){
                    nepwebClient.listener.storeIdentifier = nepwebClient.listener.merchantStores.get(0).label;
                } else {
                    String[] menuItems = new String[ nepwebClient.listener.merchantStores.size() ];
                    for( int i=0; i<menuItems.length; i++ ) {
                        menuItems[i] = nepwebClient.listener.merchantStores.get(i).value;
                    }
                    UIRequest req = new UIRequest( ActionType.MENU,
                            "Choix Ilot", 30000L, false, menuItems, MessageCode.UNKNOWN );

                    String res = uiCallback.postUIRequest( req );
                    if( res == null || res.isEmpty() ) {
                        uiCallback.transactionEnded( errorResponseForCode( 31 ));
                        return;
                    }
                    for( int i=0; i<menuItems.length; i++ ) {
                        if( nepwebClient.listener.merchantStores.get(i).value.contentEquals( res ) == true ) {
                            nepwebClient.listener.storeIdentifier = nepwebClient.listener.merchantStores.get(i).label;
                            break;
                        }
                    }
                }

                if( nepwebClient!=null && nepwebClient.listener.storeIdentifier.isEmpty()==false ) {
                    if (sendPrintCommand() == false) {
                        nepwebClient = null;
                    }
                }
            }

            processTransactionRequest( (TransactionRequest) request );

        } else {
            if (BufferingLogger.instance.isLoggable( Level.SEVERE)) {
                BufferingLogger.instance.severe( "processRequest() Unknown request !!!");
            }
        }
    }

    /**
     * Answers at once with placeholder text and 0, without querying the device.
     */
    private void getPairedDevices() {
        uiCallback.getTerminalInformationEnded( new TerminalInformation( "Non disponible",
                                                                         "Non disponible",
                                                                         "Non disponible",
                                                                         "Non disponible",
                                                                         "Non disponible",
                                                                         0 ));
    }

    // ---------------------------------------------------------------------------------------------
    // Context management
    // ---------------------------------------------------------------------------------------------

    private int askMerchantId( String merchantId ) {

        // Clears the stored merchant key first, so any failure below leaves it empty. Returns 1 on
        // success, 0 when a typed identifier was unknown (checkContext asks again), and -1 on any
        // other failure or exception.
        try {
            // Clear context
            PrefStore.putPreference(context,
                    "merchantID", "");

            String merchantKey = merchantId;
            // A merchant id from the login request skips the keypad. Otherwise the user types one,
            // with a 300000 ms timeout.
            if( merchantId == null || merchantId.isEmpty() ) {
                // Ask the user for the merchant identifier
                UIRequest req = new UIRequest( ActionType.KEYS_ENTRY,
                        "ENTRER IDENTIFIANT COMMERCANT", 300000L, false,
                        UiHelper.validCancelButtons, MessageCode.UNKNOWN );

                String res = uiCallback.postUIRequest( req );
                if( res == null || res.isEmpty() ) {
                    if( BufferingLogger.instance.isLoggable( Level.SEVERE) ) {
                        BufferingLogger.instance.severe( "askMerchantID() key entry: is null or empty");
                    }
                    return -1;
                }
                if( BufferingLogger.instance.isLoggable( Level.INFO) ) {
                    BufferingLogger.instance.info( "key entry: " + res);
                }

                // The keypad reply is "button;text". For example "VALIDER;12345" gives the key
                // "12345". A reply with no ';', or one whose first part is not exactly "VALIDER",
                // is treated as refused.
                String[] cmd = res.split(";");
                if( cmd.length < 2 ) {
                    if( BufferingLogger.instance.isLoggable( Level.SEVERE) ) {
                        BufferingLogger.instance.severe( "askMerchantID() key entry bad result" + res);
                    }
                    return -1;
                }
                if( cmd[0].contentEquals( "VALIDER" ) == false ) {
                    if( BufferingLogger.instance.isLoggable( Level.WARNING) ) {
                        BufferingLogger.instance.warning( "askMerchantID() key entry refused");
                    }
                    return -1;
                }
                merchantKey = cmd[1];
            }

            // This uses nepwebClient directly, so callers must have created the client first. A
            // failed send throws and ends in the catch below with -1.
            XPDERequest req = XpdeRequestBuilder.createMerchantViewRequest( merchantKey );
            XPDEResponse nepsaResponse = nepwebClient.send( req );

            // On a non-success status, the server's extended results are kept on the listener so
            // processLoginRequest can show them and return them in its error response.
            if( nepsaResponse.responseBody.globalStatus.result.contentEquals( ResultEnumeration.SUCCESS.value) == false ) {
                nepwebClient.listener.extendedResultList = XpdeRequestBuilder.getExtendedResultCodes( nepsaResponse );
                return -1;
            }

            // An empty row list means the server does not know the identifier. The user sees
            // "Identifiant invalide". A typed id returns 0 so checkContext prompts again, while a
            // supplied id cannot be corrected here and returns -1.
            if( nepsaResponse.responseBody.getDataResponse.body.rowList.isEmpty() == true ) {
                // Dialogue pour informer les informations invalides
                UIRequest req2 = new UIRequest( ActionType.QUESTION,
                        "Identifiant invalide", 30000, false, UiHelper.validButtons, MessageCode.UNKNOWN);
                uiCallback.postUIRequest( req2 );
                if( merchantId==null || merchantId.isEmpty() ) {
                    return 0;
                } else {
                    return -1;
                }
            }
            // Parse id / labels
            String mid = null;
            String brand = null;
            String mlabel = null;
            // Only the first row is read. Its fields are matched by id, and unknown ids are
            // ignored.
            List<RowField> fl = nepsaResponse.responseBody.getDataResponse.body.rowList.get(0).fieldList;
            for( RowField rf : fl ) {
                switch( rf.id ) {
                    case "merchantIdentifier":
                        mid = rf.val;
                        break;
                    case "brandLabel":
                        brand = rf.val;
                        break;
                    case "merchantLabel":
                        mlabel = rf.val;
                        break;
                }
            }

            // All three values must be present. A merchant identifier equal to "KERNEL" is also
            // rejected.
            if( mid == null || mid.contentEquals( "KERNEL")==true ||
                brand == null || mlabel == null ) {
                return -1;
            }

            // Only a typed identifier needs user confirmation. The dialog shows brand and label,
            // and only "VALIDER" continues.
            if( merchantId==null || merchantId.isEmpty() ) {
                // Validate identifiers to the user
                UIRequest req2 = new UIRequest( ActionType.QUESTION,
                        brand+"\n"+mlabel, 30000L, false, UiHelper.validCancelButtons,
                        MessageCode.UNKNOWN);

                String res = uiCallback.postUIRequest( req2 );
                if( res == null || res.isEmpty() ) {
                    if( BufferingLogger.instance.isLoggable( Level.SEVERE) ) {
                        BufferingLogger.instance.severe( "askMerchantID() Merchant validation : result is null or empty");
                    }
                    return -1;
                }
                if( BufferingLogger.instance.isLoggable( Level.INFO) ) {
                    BufferingLogger.instance.info( "key entry: " + res);
                }

                if( res.contentEquals( "VALIDER" ) == false ) {
                    return -1;
                }
            }

            // Update context
            nepwebClient.listener.merchantIdentifier = mid;

            // Save context
            PrefStore.putPreference( context,
                    "merchantID", merchantKey);
            // The typed or supplied key is saved under "merchantID". The server's merchant
            // identifier is saved by saveContextParameter, possibly shortened.
            saveContextParameter( nepwebClient.listener );

            // At this point the listener holds the server identifier, and preferences hold both
            // the key and, through saveContextParameter, the identifier.
            return 1;

        } catch ( Exception e ) {
            if( BufferingLogger.instance.isLoggable( Level.SEVERE) ) {
                BufferingLogger.instance.severe( "askMerchantID() "+e );
            }
            e.printStackTrace();
        }
        // After an exception is raised return an error
        return -1;
    }

    private int checkContext( NepWebClient nepClient,
                               LoginRequest loginRequest ) {

        // Stays null on the transaction path, where loginRequest is null, so askMerchantId will
        // prompt the user if no merchant identifier is saved. Returns 1 when the context is known,
        // and -1 on failure or exception.
        String merchantId = null;

        try {
            // Clear context if ID changed
            if( loginRequest != null ) {
                merchantId = loginRequest.getMerchantId();
                if (merchantId != null && merchantId.isEmpty() == false) {
                    // A merchant id that differs from the saved key clears the saved user,
                    // merchant, POS number and the base EMV settings key. Copies saved under
                    // store-suffixed keys are not touched.
                    if (merchantId.contentEquals(PrefStore.getPreference(context, "merchantID", "")) == false) {
                        PrefStore.putPreference(context, "userName", "");
                        PrefStore.putPreference(context, "merchantID", "");
                        PrefStore.putPreference(context, "merchantIdentifier", "");
                        PrefStore.putPreference(context, "nlpa", "");
                        PrefStore.putPreference(context, EMV_SETTINGS_FILE, "");
                    }
                } else {
                    // With no merchant id but a user name, a new name replaces the saved one and
                    // clears the rest. Either way the method returns 1 at once, skipping the
                    // merchant lookup.
                    String userName = loginRequest.getUsername();
                    if (userName != null && userName.isEmpty() == false) {
                        if (userName.contentEquals(PrefStore.getPreference(context, "userName", "")) == false) {
                            PrefStore.putPreference(context,
                                    "userName", userName);
                            PrefStore.putPreference(context, "merchantID", "");
                            PrefStore.putPreference(context, "merchantIdentifier", "");
                            PrefStore.putPreference(context, "nlpa", "");
                            PrefStore.putPreference(context, EMV_SETTINGS_FILE, "");
                        }
                        return 1;
                    }
                }
            }
            // Fills merchantIdentifier and, when saved, posNumber from preferences. A saved
            // identifier means nothing needs to be asked.
            loadContextParameter( nepClient.listener );

            if( nepClient.listener.merchantIdentifier != null &&
                nepClient.listener.merchantIdentifier.isEmpty() == false ) {
                return 1;
            }

            int res;

            // Repeats while askMerchantId returns 0, the invalid-typed-id case. The user leaves
            // the loop by cancelling, which gives -1.
            do {
                res = askMerchantId( merchantId );
            } while( res == 0 );

            return res;

        } catch ( Exception e ) {
            if( BufferingLogger.instance.isLoggable( Level.SEVERE) ) {
                BufferingLogger.instance.severe( "checkContext() "+e );
            }
            e.printStackTrace();
        }
        return -1;
    }

    // ---------------------------------------------------------------------------------------------
    // Processing Login request...
    // ---------------------------------------------------------------------------------------------

    private void processLoginRequest( LoginRequest loginRequest ) {

        if( BufferingLogger.instance.isLoggable( Level.INFO) ) {
            BufferingLogger.instance.info( "Processing login request...");
        }
        // Set to false only by the catch below. That sends the method to the extended result 108
        // error path even though a client exists.
        boolean createClient = true;

        // Clear existing Nepsa Client
        nepwebClient = null;

        // Ignore if the application context is null
        if( context == null ) {
            // Without an Android context nothing can be stored, so login ends with an error at
            // once.
            uiCallback.loginEnded( new LoginResponse( ResultEnumeration.ERROR.value,
                            null, null,
                            null, null,
                            -1, null, null, -1, null ));
            return;
        }

        // Send the INITIALISATION UI request...
        UIRequest req = new UIRequest( ActionType.MESSAGE,
                "Initialisation...", MessageCode.UNKNOWN );

        uiCallback.postUIRequest( req );

        // Prepare (create a new one) NepWebClient
        String url[] = loginRequest.getNepwebUrlList();
        // The URL list and load-balancing choice come from the caller. An empty list leaves
        // nepwebClient null, which also leads to the 108 error below.
        LoadBalancingAlgorithm loadBalAlgorithm = loginRequest.getLoadBalancingAlgorithm();
        boolean urlInit = false;

        // Init Nepsa update or create
        if( url.length > 0 ) {
            nepwebClient = new NepWebClient( url, loadBalAlgorithm.code, context, true );
            urlInit = true;
        } else {
            // unable to create the URL
            urlInit = false;
        }

        // Update Context after URL update
        if( urlInit == true ) {
            // Set common parameter for all request
            nepwebClient.listener = new TerminalAppContext( loginRequest.getUsername(),
                            terminalInfo.getDeviceId(),
                            null,
                            null,
                            null,
                            null);
        }

        // createClient is still true here, so this only tests whether a client was built.
        if ((urlInit==true)&&(createClient==true)) {
            try {
                // The extended results sent back here are the ones askMerchantId kept from a
                // failed merchant lookup, if any.
                if( checkContext( nepwebClient, loginRequest ) <= 0 ) {
                    uiCallback.loginEnded( new LoginResponse( ResultEnumeration.ERROR.value,
                                    nepwebClient.listener.extendedResultList, null,
                                    null, null,
                                    -1, null, null, -1, null ));
                    return;
                }

                // Loads the EMV settings saved under the bare key. restoreEmvSettings at the end
                // merges them with what the login returns and saves them again.
                ReplyParameters replyParametersBiosBck = loadEmvSettings(null);

                // Send the SERVER AUTHENTICATION UI request...
                UIRequest req2 = new UIRequest( ActionType.MESSAGE,
                        "Authentification serveur Monétique...",
                        MessageCode.SYLAVEX_SERVER_AUTHENTICATION );

                uiCallback.postUIRequest( req2 );

                // The login is sent in French ("fr") and carries the device id and model name for
                // the server.
                XPDERequest req3 = XpdeRequestBuilder.createLoginRequest( nepwebClient.listener,
                                                                          loginRequest.getUsername(),
                                                                          loginRequest.getPassword(),
                                                                          "fr",
                                                                          loginRequest.getToken(),
                                                                          terminalInfo.getDeviceId(),
                                                                          terminalInfo.getModelName() );
                XPDEResponse nepsaResponse = nepwebClient.send( req3 );
                nepwebClient.listener.applyResponse( nepsaResponse );
                if( BufferingLogger.instance.isLoggable( Level.INFO) ) {
                    BufferingLogger.instance.info( nepwebClient.listener.describe());
                }

                // A REFUSED status that still lists stores calls for a login for each store. Each
                // store's EMV settings are loaded, refreshed from its response and saved under its
                // own key, and its response is stored as "loginResponse_" plus the store label for
                // sendPrintCommand.
                if( ResultEnumeration.REFUSED.value.contentEquals( nepwebClient.listener.globalStatus) == true &&
                    nepwebClient.listener.merchantStores.isEmpty()==false ) {

                    for( CodeTable ct : nepwebClient.listener.merchantStores ) {
                        nepwebClient.listener.storeIdentifier = ct.label;

                        ReplyParameters replyParameters = loadEmvSettings( ct.label );

                        XPDERequest storeRequest = XpdeRequestBuilder.createLoginRequest( nepwebClient.listener,
                                                                      loginRequest.getUsername(),
                                                                      loginRequest.getPassword(),
                                                                      "fr",
                                                                      loginRequest.getToken(),
                                                                      terminalInfo.getDeviceId(),
                                                                      terminalInfo.getModelName() );
                        XPDEResponse storeResponse = nepwebClient.send( storeRequest );
                        nepwebClient.listener.applyResponse( storeResponse );

                        restoreEmvSettings( replyParameters );

                        PrefStore.putPreference( context,
                                joinKey("loginResponse", nepwebClient.listener.storeIdentifier), NepWebClient.serialize( storeResponse ));
                    }

                    // After the store loop the store is reset to empty and the status forced to
                    // SUCCESS. The base response saved below is therefore the first, store-less
                    // login response, and the final EMV merge is saved under the bare key.
                    nepwebClient.listener.storeIdentifier = "";
                    nepwebClient.listener.globalStatus = ResultEnumeration.SUCCESS.value;
                }

                // Store the login response
                if( nepwebClient.listener.globalStatus != null &&
                    nepwebClient.listener.globalStatus.contentEquals( ResultEnumeration.SUCCESS.value) == true ) {

                    // sendPrintCommand later reads the response saved here, the first URL and the
                    // time gap to rebuild a client without logging in again.
                    PrefStore.putPreference( context,
                            joinKey("loginResponse", nepwebClient.listener.storeIdentifier), NepWebClient.serialize( nepsaResponse ));

                    // Store lastURL
                    PrefStore.putPreference( context,
                            "lastURL", url[0] );

                    // Store timeGap
                    PrefStore.putPreference( context,
                            "timeGAP", Long.toString( nepwebClient.listener.timeGap ));

                    // Reset the stored context on extended result 7
                    if( nepwebClient.listener.extendedResultList != null ) {
                        for( Integer i : nepwebClient.listener.extendedResultList ) {
                            switch( i ) {
                                // Extended result 7 turns the login into an error, clears the
                                // merchant, POS and store, and blanks the base stored login
                                // response. The saveContextParameter call below then writes an
                                // empty merchantIdentifier, but leaves "nlpa" as it was because
                                // posNumber is null.
                                case 7:
                                    nepwebClient.listener.globalStatus = ResultEnumeration.ERROR.value;
                                    nepwebClient.listener.merchantIdentifier = "";
                                    nepwebClient.listener.posNumber = null;
                                    nepwebClient.listener.storeIdentifier = "";

                                    PrefStore.putPreference( context,
                                            "loginResponse", "");
                                    break;
                            }
                        }
                    }

                    // Saves the merchant identifier, shortened to at most two '_' parts, and the
                    // POS number when it is set.
                    saveContextParameter( nepwebClient.listener );

                    // A listener with no user name does not hand out a token in the login
                    // response.
                    if (nepwebClient.listener.userName==null || nepwebClient.listener.userName.isEmpty()) {
                        nepwebClient.listener.userToken = "";
                    }
                }
                
                // Merges the listener's EMV data with the settings loaded at the start and saves
                // them if anything new arrived. It runs after both success and failure statuses.
                restoreEmvSettings( replyParametersBiosBck );

            } catch (Exception e) {
                // A network or parsing error here leaves createClient false, so the response below
                // carries extended result 108 and the caller's own token.
                createClient = false;
                if( BufferingLogger.instance.isLoggable( Level.SEVERE) ) {
                    BufferingLogger.instance.severe( "processLoginRequest(): Exception "+e);
                }
                e.printStackTrace();
            }
        }

        if( nepwebClient != null && createClient == true ) {
            if( nepwebClient.listener != null ) {
                String statusRes;

                // Any status other than SUCCESS, including null, is reported as ERROR. Each known
                // extended result shows its own dialog, and a list with several codes shows
                // several dialogs in turn.
                if ( nepwebClient.listener.globalStatus == null ||
                     nepwebClient.listener.globalStatus.contentEquals( ResultEnumeration.SUCCESS.value) == false ) {
                    statusRes = ResultEnumeration.ERROR.value;
                    if( nepwebClient.listener.extendedResultList != null &&
                        nepwebClient.listener.extendedResultList.isEmpty() == false ) {
                        for( Integer i : nepwebClient.listener.extendedResultList ) {
                            switch( i ) {
                                case 60:
                                case 64:
                                case 66:
                                    UIRequest req3 = new UIRequest( ActionType.QUESTION,
                                                "IDENTIFIANT / MOT DE PASSE INVALIDE",
                                                30000L,
                                                false,
                                                UiHelper.validButtons, MessageCode.UNKNOWN );

                                    uiCallback.postUIRequest( req3 );
                                    break;

                                case 61:
                                    UIRequest req4 = new UIRequest( ActionType.QUESTION,
                                            "COMPTE BLOQUE",
                                            30000L,
                                            false,
                                            UiHelper.validButtons, MessageCode.UNKNOWN );

                                    uiCallback.postUIRequest( req4 );
                                    break;

                                case 63:
                                    UIRequest req5 = new UIRequest( ActionType.QUESTION,
                                            "ERREUR 63",
                                            30000L,
                                            false,
                                            UiHelper.validButtons, MessageCode.UNKNOWN );

                                    uiCallback.postUIRequest( req5 );
                                    break;

                                case 65:
                                    UIRequest req6 = new UIRequest( ActionType.QUESTION,
                                            "ERREUR 65",
                                            30000L,
                                            false,
                                            UiHelper.validButtons, MessageCode.UNKNOWN );

                                    uiCallback.postUIRequest( req6 );
                                    break;

                                case 70:
                                    UIRequest req7 = new UIRequest( ActionType.QUESTION,
                                            "TERMINAL INCONNU",
                                            30000L,
                                            false,
                                            UiHelper.validButtons, MessageCode.UNKNOWN );

                                    uiCallback.postUIRequest( req7 );
                                    break;

                                case 71:
                                    UIRequest req8 = new UIRequest( ActionType.QUESTION,
                                            "MODELE NON REFERENCE",
                                            30000L,
                                            false,
                                            UiHelper.validButtons, MessageCode.UNKNOWN );

                                    uiCallback.postUIRequest( req8 );
                                    break;

                                case 72:
                                    UIRequest req9 = new UIRequest( ActionType.QUESTION,
                                            "TERMINAL INACTIF",
                                            30000L,
                                            false,
                                            UiHelper.validButtons, MessageCode.UNKNOWN );

                                    uiCallback.postUIRequest( req9 );
                                    break;

                                case 80:
                                    UIRequest req10 = new UIRequest( ActionType.QUESTION,
                                            "BOUTIQUE INCONNUE",
                                            30000L,
                                            false,
                                            UiHelper.validButtons, MessageCode.UNKNOWN );

                                    uiCallback.postUIRequest( req10 );
                                    break;

                                case 81:
                                    UIRequest req11 = new UIRequest( ActionType.QUESTION,
                                            "BOUTIQUE VIDE",
                                            30000L,
                                            false,
                                            UiHelper.validButtons, MessageCode.UNKNOWN );

                                    uiCallback.postUIRequest( req11 );
                                    break;

                                case 91:
                                    UIRequest req12 = new UIRequest( ActionType.QUESTION,
                                            "L'authentification d'un message entre le serveur et le lecteur de carte a échoué.",
                                            30000L,
                                            false,
                                            UiHelper.validButtons,
                                            MessageCode.MAC_ERROR );
                                    uiCallback.postUIRequest( req12 );
                                    break;
                            }
                        }
                    }
                    processQueue();
                } else {
                    statusRes = ResultEnumeration.SUCCESS.value;
                }
                // The server sends currencies as "alpha:fraction:numeric" entries joined by ';'.
                // For example "EUR:2:978;USD:2:840" gives two Currency objects.
                List<Currency> currencyList = new ArrayList<Currency>();

                try {
                    String text = nepwebClient.listener.currencyList;
                    if( BufferingLogger.instance.isLoggable( Level.INFO)) {
                        BufferingLogger.instance.info( "Currency list: " + text );
                    }
                    // A malformed entry, such as "EUR:2", throws and stops parsing. Entries parsed
                    // before it are kept, and the EUR fallback below applies only if none were.
                    if( text != null && text.isEmpty() == false ) {
                        String[] entries = text.split(";");
                        for( String entry: entries ) {
                            String[] details = entry.split(":");
                            currencyList.add( new Currency( details[0], Integer.parseInt( details[1] ), Integer.parseInt( details[2] )));
                        }
                    }

                } catch (Exception e) {
                    if( BufferingLogger.instance.isLoggable( Level.SEVERE) ) {
                        BufferingLogger.instance.severe( "An exception occurred when parsing the currency text list: " + e);
                    }
                    e.printStackTrace();
                }

                // The login response always carries at least one currency: EUR, 2 fraction digits,
                // code 978.
                if( currencyList==null || currencyList.isEmpty()==true ) {
                    currencyList.add( new Currency( "EUR", 2, 978 ));
                    if( BufferingLogger.instance.isLoggable( Level.INFO)) {
                        BufferingLogger.instance.info( "Set default EUR currency." );
                    }
                }

                // Return response to App UI
                uiCallback.loginEnded( new LoginResponse( statusRes,
                        nepwebClient.listener.extendedResultList, nepwebClient.listener.userToken,
                        nepwebClient.listener.userName, currencyList,
                        nepwebClient.listener.accessLevel, nepwebClient.listener.flagMap,
                        nepwebClient.listener.merchantName, -1, null ));
            }
        } else {
            // Return an error response (extended result 108) to App UI
            ArrayList<Integer> nel = new ArrayList<Integer>( 1 );
            nel.add( 108 );
            processQueue();
            // Reached when the client could not be built or the login threw. The token from the
            // request is echoed back.
            uiCallback.loginEnded( new LoginResponse( ResultEnumeration.ERROR.value,
                    nel, loginRequest.getToken(), null, null, -1, null, null, -1, null ));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Context parameters
    // ---------------------------------------------------------------------------------------------

    private void saveContextParameter( TerminalAppContext appContext ) throws Exception {

        if( BufferingLogger.instance.isLoggable( Level.INFO)) {
            BufferingLogger.instance.info( "saveContextParameter()" );
        }

        if( context == null ) {
            throw new Exception("The application context given to the library is null.");
        }
        if( appContext == null ) {
            throw new Exception("The appContext is null.");
        }
        // Keeps only the first two '_' parts. For example "A_B_C" is saved as "A_B", while "A_B"
        // and "A" are saved as they are. A null identifier leaves the saved value unchanged.
        String merchantID = appContext.merchantIdentifier;
        if( merchantID != null ) {
            String[] mid = merchantID.split("_");
            if( mid.length > 2) {
                merchantID = mid[0] + "_" + mid[1];
            }
            PrefStore.putPreference( context,
                    "merchantIdentifier", merchantID );
        }
        // A null POS number writes nothing, so an earlier "nlpa" value survives.
        if( appContext.posNumber != null ) {
            PrefStore.putPreference( context,
                    "nlpa", appContext.posNumber.toString() );
        }
    }

    /**
     * Reads back what saveContextParameter wrote. A missing "nlpa" leaves posNumber unchanged.
     */
    private void loadContextParameter( TerminalAppContext appContext ) throws Exception {

        if( BufferingLogger.instance.isLoggable( Level.INFO)) {
            BufferingLogger.instance.info( "loadContextParameter()" );
        }

        if( context == null ) {
            throw new Exception("The application context given to the library is null.");
        }
        if( appContext == null ) {
            throw new Exception("The appContext is null.");
        }

        try {
            // A missing key yields null, so merchantIdentifier is replaced on every call. A failed
            // BigDecimal parse is only logged.
            appContext.merchantIdentifier = PrefStore.getPreference( context,
                    "merchantIdentifier", null );
            String pos = PrefStore.getPreference( context,
                    "nlpa", null);
            if( pos != null && pos.isEmpty()==false ) {
                appContext.posNumber = new BigDecimal( pos );
            }

        } catch ( Exception e ) {
            if( BufferingLogger.instance.isLoggable( Level.SEVERE) ) {
                BufferingLogger.instance.severe( "Unable to retreive context parameters" );
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // EMV Settings
    // ---------------------------------------------------------------------------------------------

    private void saveEmvSettings( ReplyParameters parameters, String name ) throws Exception {
        if( BufferingLogger.instance.isLoggable( Level.INFO)) {
            BufferingLogger.instance.info( "Save terminal EMV settings to file "+EMV_SETTINGS_FILE );
        }

        if( context == null ) {
            throw new Exception("The application context given to the library is null.");
        }

        // Each present header becomes a line "tableName;timestamp;checksum;value;" followed by
        // '\n'. loadEmvSettings splits on ";\n" and matches each line by a substring of its table
        // name.
        StringBuilder sb = new StringBuilder();
        if( parameters.nameFile != null ) {
            sb.append( parameters.nameFile.tableName );
            sb.append( ";" );
            sb.append( parameters.nameFile.creationTimestamp );
            sb.append( ";" );
            sb.append( parameters.nameFile.checksum );
            sb.append( ";" );
            sb.append( parameters.title );
            sb.append( ";\n" );
        }
        if( parameters.titleFile != null ) {
            sb.append( parameters.titleFile.tableName );
            sb.append( ";" );
            sb.append( parameters.titleFile.creationTimestamp );
            sb.append( ";" );
            sb.append( parameters.titleFile.checksum );
            sb.append( ";" );
            sb.append( parameters.code );
            sb.append( ";\n" );
        }
        if( parameters.codeFile != null ) {
            sb.append( parameters.codeFile.tableName );
            sb.append( ";" );
            sb.append( parameters.codeFile.creationTimestamp );
            sb.append( ";" );
            sb.append( parameters.codeFile.checksum );
            sb.append( ";" );
            sb.append( parameters.message );
            sb.append( ";\n" );
        }
        if( parameters.statusFile != null ) {
            sb.append( parameters.statusFile.tableName );
            sb.append( ";" );
            sb.append( parameters.statusFile.creationTimestamp );
            sb.append( ";" );
            sb.append( parameters.statusFile.checksum );
            sb.append( ";" );
            sb.append( parameters.reference );
            sb.append( ";\n" );
        }
        // The currency header line has no value field. The currency list goes on its own line
        // after the "Currency list: " prefix, so it can be told apart from the header when reading
        // back.
        if( parameters.messageFile != null ) {
            sb.append( parameters.messageFile.tableName );
            sb.append( ";" );
            sb.append( parameters.messageFile.creationTimestamp );
            sb.append( ";" );
            sb.append( parameters.messageFile.checksum );
            sb.append( ";\n" );
            sb.append( "Currency list: " );
            sb.append( parameters.status.trim());
            sb.append( ";\n" );
        }

        String s = sb.toString();
        // With a null or empty name, this writes the bare EMV_SETTINGS_FILE key; otherwise it
        // writes the store-suffixed key.
        PrefStore.putPreference( context,
                joinKey(EMV_SETTINGS_FILE, name), s );
    }

    private ReplyParameters loadEmvSettings( String name ) throws Exception {
        if( BufferingLogger.instance.isLoggable( Level.INFO)) {
            BufferingLogger.instance.info( "Load terminal EMV settings from file for "+EMV_SETTINGS_FILE );
        }

        if( context == null ) {
            throw new Exception("The application context given to the library is null.");
        }

        // A missing key reads as "", which splits into one empty entry that matches nothing. The
        // result then has null headers, empty value strings and a null currency list.
        ReplyParameters params = new ReplyParameters();

        HeaderParameterFile nameFile = null;
        String title = "";
        HeaderParameterFile titleFile = null;
        String code = "";
        HeaderParameterFile codeFile = null;
        String message = "";
        HeaderParameterFile msgFile = null;
        String status = null;
        HeaderParameterFile statusFile = null;
        String reference = "";

        try {
            String s;
            // The store name picks the same key that saveEmvSettings wrote for that store.
            s = PrefStore.getPreference( context, joinKey(EMV_SETTINGS_FILE, name), "" );
            String[] entries = s.split(";\n");

            for(String entry : entries ) {
                if( entry.contains("EMV_ICC_AID_PosMate") == true ) {
                    nameFile = new HeaderParameterFile();
                    // The -1 limit keeps trailing empty fields, so a line with an empty value
                    // still has four items. A line with fewer fields throws and is caught below,
                    // and the sections read so far are still returned.
                    String[] items = entry.split(";", -1);
                    nameFile.tableName = items[0];
                    nameFile.creationTimestamp = items[1];
                    nameFile.checksum = items[2];
                    title = items[3];

                } else if( entry.contains("EMV_ICC_Key_PosMate") == true ) {
                    titleFile = new HeaderParameterFile();
                    String[] items = entry.split(";", -1);
                    titleFile.tableName = items[0];
                    titleFile.creationTimestamp = items[1];
                    titleFile.checksum = items[2];
                    code = items[3];

                } else if( entry.contains("CTCL_SPm2x_Parameters") == true ) {
                    codeFile = new HeaderParameterFile();
                    String[] items = entry.split(";", -1);
                    codeFile.tableName = items[0];
                    codeFile.creationTimestamp = items[1];
                    codeFile.checksum = items[2];
                    message = items[3];

                } else if( entry.contains("ForbiddenProducts") == true ) {
                    statusFile = new HeaderParameterFile();
                    String[] items = entry.split(";", -1);
                    statusFile.tableName = items[0];
                    statusFile.creationTimestamp = items[1];
                    statusFile.checksum = items[2];
                    reference = items[3];

                } else if( entry.startsWith("Currency list: ") == true ) {
                    // Must be tested before the plain "Currency" check below, because this line
                    // also contains that word. substring(15) drops the 15-character prefix
                    // "Currency list: ".
                    status = entry.substring(15);

                } else if( entry.contains("Currency") == true ) {
                    msgFile = new HeaderParameterFile();
                    String[] items = entry.split(";", -1);
                    msgFile.tableName = items[0];
                    msgFile.creationTimestamp = items[1];
                    msgFile.checksum = items[2];
                }
            }

            // The device id is set on success and is left unset if parsing threw.
            params.name = terminalInfo.getDeviceId();

            params.nameFile = nameFile;
            params.title = title;
            params.titleFile = titleFile;
            params.code = code;
            params.codeFile = codeFile;
            params.message = message;
            params.messageFile = msgFile;
            params.status = status;
            params.statusFile = statusFile;
            params.reference = reference;

        } catch ( Exception e ) {
            if( BufferingLogger.instance.isLoggable( Level.SEVERE) ) {
                BufferingLogger.instance.severe( "The file does not exist "+EMV_SETTINGS_FILE );
            }
        }
        return params;
    }

    // ---------------------------------------------------------------------------------------------
    // Processing Transaction request...
    // ---------------------------------------------------------------------------------------------

    private void processDuplicateRequest( TransactionRequest stRequest ) {

        // Set only when the reprint request throws. The transaction then ends with error code 4.
        boolean error = false;

        if( BufferingLogger.instance.isLoggable( Level.INFO) ) {
            BufferingLogger.instance.info( "Duplicate request...");
        }

        UIRequest req = new UIRequest( ActionType.MESSAGE,
                "Demande de duplicata...", MessageCode.REPRINT_CALL );

        uiCallback.postUIRequest( req );

        PaymentTransaction ptr = new PaymentTransaction();
        // When offline approval is on, the user may type a STAN. Only a reply like
        // "VALIDER;000123" (button text compared without regard to case) sets offlineApproval to
        // "000123". Anything else continues without it.
        if (nepwebClient.listener.offlineApprovalEnabled == true) {
            UIRequest req2 = new UIRequest( ActionType.KEYS_ENTRY,
                    "STAN ?", 30000L, false,
                    UiHelper.validCancelButtons, MessageCode.STAN_KEY_ENTRY );

            String res = uiCallback.postUIRequest( req2 );
            if (res != null && res.isEmpty() == false) {
                if( BufferingLogger.instance.isLoggable( Level.INFO) ) {
                    BufferingLogger.instance.info( "STAN key entry: " + res);
                }
                String[] cmd = res.split(";");
                if (cmd.length > 1 && cmd[0].equalsIgnoreCase("VALIDER")) {
                    ptr.offlineApproval = cmd[1];
                }
            } else {
                if( BufferingLogger.instance.isLoggable( Level.INFO) ) {
                    BufferingLogger.instance.info( "STAN key entry: is null or empty");
                }
            }
        }

        try {
            setDuplicateResponse( nepwebClient.listener, ptr );

        } catch (Exception e) {
            error = true;
            if( BufferingLogger.instance.isLoggable( Level.SEVERE) ) {
                BufferingLogger.instance.severe( "processDuplicateRequest(): Exception "+e);
            }
            e.printStackTrace();
        }

        if (error==false) {
            TransactionResponse stResponse = buildTransactionResponse( ptr );

            // Take the amount from the digits of the returned tag
            try {
                // The amount is rebuilt from the digits of applicationName. For example "12,50
                // EUR" gives "1250", so the amount is 1250. A value with no digits makes
                // parseLong("") throw, which is only logged and leaves the amounts unchanged.
                if( ptr.applicationName != null && ptr.applicationName.isEmpty() == false ) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < ptr.applicationName.length(); i++) {
                        char c = ptr.applicationName.charAt(i);
                        if (Character.isDigit(c)) {
                            sb.append( c );
                        }
                    }
                    stResponse.setAmount( Long.parseLong( sb.toString()) );
                    // The request amount is also set, and the caller holds the request object.
                    stRequest.setAmount( Long.parseLong( sb.toString()) );
                }

            } catch (Exception e) {
                if( BufferingLogger.instance.isLoggable( Level.SEVERE) ) {
                    BufferingLogger.instance.severe( "processDuplicateRequest(): Exception "+e);
                }
            }

            uiCallback.transactionEnded( stResponse );
        } else {
            uiCallback.transactionEnded( errorResponseForCode( 4 ));
        }
    }

    private void processReportRequest( TransactionRequest stRequest ) {

        boolean error = false;

        if( BufferingLogger.instance.isLoggable( Level.INFO) ) {
            BufferingLogger.instance.info( "Report request...");
        }

        // The three explicit report types map to fixed names. Any other type uses the request's
        // sub-message type as the report name, or "HardwareReport" when it is empty.
        String reportType;
        if (stRequest.getType() == TransactionType.HARDWARE_REPORT) {
            reportType = "HardwareReport";
        } else if (stRequest.getType() == TransactionType.SUMMARY_REPORT) {
            reportType = "SummaryReport";
        } else if ((stRequest.getType() == TransactionType.RECONCILIATION_REPORT)) {
            reportType = "ReconciliationReport";
        } else {
            if( stRequest.getSubMessageType()!= null && stRequest.getSubMessageType().isEmpty()==false ) {
                reportType = stRequest.getSubMessageType();
            } else {
                reportType = "HardwareReport";
            }
        }

        UIRequest req = new UIRequest( ActionType.MESSAGE,
                "Demande de rapport...", MessageCode.HARDWARE_REPORT_CALL );

        uiCallback.postUIRequest( req );

        PaymentTransaction ptr = new PaymentTransaction();
        // A send failure throws and sets error, so the transaction ends with code 4. Otherwise the
        // response is built from what sendReportRequest stored.
        try {
            sendReportRequest(  nepwebClient.listener, ptr, reportType );

        } catch (Exception e) {
            error = true;
            if( BufferingLogger.instance.isLoggable( Level.SEVERE) ) {
                BufferingLogger.instance.severe( "processReportRequest(): Exception "+e);
            }
            e.printStackTrace();
        }

        if (error==false) {
            uiCallback.transactionEnded( buildTransactionResponse( ptr ));
        } else {
            uiCallback.transactionEnded( errorResponseForCode( 4 ));
        }
    }

    private void processTransactionRequest( TransactionRequest stRequest ) {

        boolean error = false;
        PaymentTransaction ptr = null;

        // Cleared before any flow starts. abort() sets it back to true, and a running flow treats
        // that as its stop request.
        terminalInfo.setReady(false);

        BufferingLogger.instance.info("Processing transaction request...");

        // These checks only set error. When it is set, ptr stays null and the request ends with
        // error code 62.
        if (stRequest == null) {
            BufferingLogger.instance.severe("The transaction request is null!");
            error = true;
        } else if (stRequest.getType() == null) {
            BufferingLogger.instance.severe("The transaction type is null!");
            error = true;
        }

        if (nepwebClient == null) {
            BufferingLogger.instance.severe("The nepsa is null login needed ???");
            error = true;
        } else {
            // Its return value is not used. On a terminal with no saved merchant identifier, this
            // prompts the user through askMerchantId before the payment starts.
            checkContext( nepwebClient, null );
        }

        if (stRequest != null) {
            // The print format and merchant-copy setting are static on XpdeRequestBuilder, so each
            // transaction overwrites them for every later request.
            if (stRequest.htmlTicket!=null && stRequest.htmlTicket.booleanValue()==true) {
                XpdeRequestBuilder.printFormat = DisplayFormat.HTML;
            } else {
                XpdeRequestBuilder.printFormat = DisplayFormat.TEXT;
            }
            if ((stRequest.printAcceptedMerchantTicket!=null&&stRequest.printAcceptedMerchantTicket.booleanValue()==true)||
                (stRequest.printRefusedMerchantTicket!=null&&stRequest.printRefusedMerchantTicket.booleanValue()==true)) {
                XpdeRequestBuilder.merchantCopy = true;
            } else {
                XpdeRequestBuilder.merchantCopy = false;
            }
        }

        ready = false;
        duplicateRequested = false;

        if (error == false) {
            try {
                // Numeric transaction code for PaymentTransaction: debit 1, credit 2, void 3,
                // capture 5. Each remote-sale (VAD) type and CAPTURE_MANUAL reuses its base type's
                // code.
                int transactionType = 0;

                switch( stRequest.getType() ) {

                    // Closure, duplicate and report requests return straight from here. They
                    // answer through transactionEnded themselves and skip the status mapping
                    // below.
                    case CLOSURE:
                        processClosingRequest(stRequest);
                        return;

                    case DEBIT:
                        transactionType = 1;
                        BufferingLogger.instance.info("Transaction type: " + TransactionType.DEBIT);
                        break;
                    case CREDIT:
                        transactionType = 2;
                        BufferingLogger.instance.info("Transaction type: " + TransactionType.CREDIT);
                        break;
                    case VOID:
                        transactionType = 3;
                        BufferingLogger.instance.info("Transaction type: " + TransactionType.VOID);
                        break;

                    case CAPTURE:
                        transactionType = 5;
                        BufferingLogger.instance.info("Transaction type: " + TransactionType.CAPTURE);
                        break;

                    case CAPTURE_MANUAL:
                        transactionType = 5;
                        BufferingLogger.instance.info("Transaction type: " + TransactionType.CAPTURE_MANUAL);
                       break;

                    case VAD_DEBIT:
                        transactionType = 1;
                        BufferingLogger.instance.info("Transaction type: " + TransactionType.VAD_DEBIT);
                        break;
                    case VAD_CREDIT:
                        transactionType = 2;
                        BufferingLogger.instance.info("Transaction type: " + TransactionType.VAD_CREDIT);
                        break;
                    case VAD_VOID:
                        transactionType = 3;
                        BufferingLogger.instance.info("Transaction type: " + TransactionType.VAD_VOID);
                        break;

                    case DUPLICATE:
                        processDuplicateRequest(stRequest);
                        return;

                    case HARDWARE_REPORT:
                    case SUMMARY_REPORT:
                    case RECONCILIATION_REPORT:
                    case REPORT:
                        processReportRequest(stRequest);
                        return;

                    // Unknown types end with error code 7 without building a transaction.
                    default:
                        BufferingLogger.instance.severe( "processTransactionRequest() Unknow transaction type :" + stRequest.getType());
                        uiCallback.transactionEnded(errorResponseForCode(7));
                        return;
                }

                // Preparing the transaction
                ptr = new PaymentTransaction( transactionType,
                        stRequest.getAmount(),
                        stRequest.getCurrency().getFraction(),
                        stRequest.getCurrency().getAlphaCode(),
                        stRequest.getCurrency().getNumericalCode(),
                        stRequest.getMerchantTransactionId(),
                        stRequest.getRefMerchantTransactionId(),
                        stRequest.isEnrolCard(),
                        stRequest.getPrivateData(),
                        stRequest.getLastDueDate());

                ptr.cancelled = stRequest.isForceCall();

                // The flows read the session context from the transaction, so this binds them to
                // the client's login state.
                ptr.listener = nepwebClient.listener;

                // The mean of payment "Code" forces QR-code generation and "Scan" forces scanning.
                // Any other value leaves the entry mode to the checks below.
                if (stRequest.getMeanOfPayment()!=null) {
                    if (stRequest.getMeanOfPayment().contentEquals("Code")) {
                        ptr.entryMode = EntryModeEnumeration.ENTRY_MODE_QR_CODE_GENERATION;
                    } else if (stRequest.getMeanOfPayment().contentEquals("Scan")) {
                        ptr.entryMode = EntryModeEnumeration.ENTRY_MODE_SCANNED;
                    }
                }

                if( nepwebClient.listener.amountLimits != null &&
                        stRequest.getCurrency().getNumericalCode() == nepwebClient.listener.currencyCode &&
                        nepwebClient.listener.minAmountLimit <= stRequest.getAmount() ) {
                    stRequest.getAmount();
                }

                // Repeat only when a manual entry mode was chosen from the menu
                boolean retry;
                // Each pass starts at most one flow and then breaks. A pass repeats only when a
                // manual-entry menu choice has just changed the request type, so the next pass
                // reaches the TransactionManual branch.
                do {
                    retry = false;
                    // Re-checked on each pass, so an abort during the menu prevents the next flow
                    // from starting.
                    if (aborted == true) {
                        break;
                    }

                    // QR-code generation and scanning take priority over the request type.
                    if( ptr.entryMode == EntryModeEnumeration.ENTRY_MODE_QR_CODE_GENERATION ) {
                        TransactionQRCode tr = new TransactionQRCode( uiCallback, ptr, terminalInfo, nepwebClient, null );
                        tr.startFlow();
                        break;
                    }

                    if( ptr.entryMode == EntryModeEnumeration.ENTRY_MODE_SCANNED ) {
                        TransactionScan tr = new TransactionScan( uiCallback, ptr, terminalInfo, nepwebClient, null );
                        tr.startFlow();
                        break;
                    }

                    // Manual and remote-sale types go straight to manual entry. A menu choice
                    // below also leads here on the second pass.
                    if (  stRequest.getType() == TransactionType.CAPTURE_MANUAL||
                          stRequest.getType() == TransactionType.VAD_DEBIT ||
                          stRequest.getType() == TransactionType.VAD_CREDIT ||
                          stRequest.getType() == TransactionType.VAD_VOID ) {
                        TransactionManual tr = new TransactionManual( uiCallback, ptr, terminalInfo, nepwebClient, null );
                        tr.startFlow();
                        break;
                    }

                    // Wallet data is treated as an already-scanned reference and goes to the scan
                    // flow.
                    if( stRequest.getWalletData()!=null && stRequest.getWalletData().isEmpty()==false ) {
                        ptr.acquirerReference = stRequest.getWalletData();
                        TransactionScan tr = new TransactionScan( uiCallback, ptr, terminalInfo, nepwebClient, null );
                        tr.startFlow();
                        break;
                    }

                    // With neither flag set, continue jumps to the loop condition. retry is false
                    // there, so the loop ends without starting a flow and the result is read from
                    // ptr as it stands.
                    if( ptr.listener.plbsFlag != true && ptr.listener.alipayFlag != true ) {
                        continue;
                    }

                    // With only the alipay flag set there is nothing to choose, so scanning starts
                    // directly.
                    if( ptr.listener.plbsFlag != true ) {
                        ptr.entryMode = EntryModeEnumeration.ENTRY_MODE_SCANNED;
                        TransactionScan tr = new TransactionScan( uiCallback, ptr, terminalInfo, nepwebClient, null );
                        tr.startFlow();
                        break;
                    }

                    // The menu is built as one ';'-joined string and then split. For example, only
                    // plbsFlag on a DEBIT with nxsFlag gives ["Saisie manuelle - VAD", "Saisie
                    // manuelle - NO SHOW", "Retour"].
                    String menuItem = "";
                    if( ptr.listener.alipayFlag == true ) {
                        menuItem += "Scan code QR;";
                        menuItem += "Generate code QR;";
                    }
                    if( ptr.listener.plbsFlag == true ) {
                        menuItem += "Saisie manuelle - VAD;";

                        switch (stRequest.getType()) {
                            case DEBIT:
                                if( ptr.listener.nxsFlag == true ) {
                                    menuItem += "Saisie manuelle - NO SHOW;";
                                }
                                if( ptr.listener.nxsExtraFlag == true ) {
                                    menuItem += "Saisie manuelle - Facture complémentaire;";
                                }
                                break;
                            case VOID:
                                if( ptr.listener.flagMap.containsKey("NXS") == true ) {
                                    menuItem += "Saisie manuelle - RRN;";
                                }
                                break;
                        }
                    }
                    menuItem += "Retour";

                    String[] menuItems = menuItem.split(";");
                    UIRequest req = new UIRequest( ActionType.MENU,
                            "Choix Accepteur", 30000L, false, menuItems, MessageCode.UNKNOWN );

                    // A null reply (timeout) or "Retour" matches no branch. retry stays false, so
                    // the loop ends without a flow.
                    String res = uiCallback.postUIRequest( req );
                    if( res != null && res.contentEquals( "Scan code QR" ) == true ) {
                        ptr.entryMode = EntryModeEnumeration.ENTRY_MODE_SCANNED;
                        TransactionScan tr = new TransactionScan( uiCallback, ptr, terminalInfo, nepwebClient, null );
                        tr.startFlow();
                        break;
                    } else if( res != null && res.contentEquals( "Generate code QR" ) == true ) {
                        ptr.entryMode = EntryModeEnumeration.ENTRY_MODE_QR_CODE_GENERATION;
                        TransactionQRCode tr = new TransactionQRCode( uiCallback, ptr, terminalInfo, nepwebClient, null );
                        tr.startFlow();
                        break;
                    }

                    // A manual choice turns the type into its manual form and records a sequence
                    // number. Debit: VAD 1, NO SHOW 2, complementary invoice 3. Void: RRN 0,
                    // otherwise 1. Credit and capture switch type only.
                    if( res != null && res.startsWith( "Saisie manuelle" ) == true ) {
                        switch (stRequest.getType()) {
                            case DEBIT:
                                stRequest.setType( TransactionType.VAD_DEBIT);
                                if( res.contentEquals( "Saisie manuelle - NO SHOW" ) == true ) {
                                    ptr.sequenceNumber = 2;
                                } else if( res.contentEquals("Saisie manuelle - Facture complémentaire") == true ) {
                                    ptr.sequenceNumber = 3;
                                } else {
                                    ptr.sequenceNumber = 1;
                                }
                                retry = true;
                                break;

                            case CREDIT:
                                stRequest.setType( TransactionType.VAD_CREDIT );
                                retry = true;
                                break;

                            case VOID:
                                stRequest.setType( TransactionType.VAD_VOID );
                                if( res.contentEquals( "Saisie manuelle - RRN" ) == true ) {
                                    ptr.sequenceNumber = 0;
                                } else {
                                    ptr.sequenceNumber = 1;
                                }
                                retry = true;
                                break;

                            case CAPTURE:
                                stRequest.setType( TransactionType.CAPTURE_MANUAL );
                                retry = true;
                                break;
                        }
                    }
                } while (retry);

            } catch( Exception e) {
                // An exception marks the transaction with resultCode 1, which the mapping below
                // reports as REFUSED.
                if( ptr != null ) {
                    ptr.globalStatus = ResultEnumeration.ERROR.value;
                    ptr.resultCode = 1;
                }

                if( e.getMessage()!=null ) {
                    BufferingLogger.instance.severe( e.getMessage());
                }
                e.printStackTrace();
            }
        }

        if (ptr!= null) {

            // Process status...
            String status;
            // resultCode 0 means SUCCESS, 1 means REFUSED, and any other value means ERROR.
            if( ptr.resultCode == 0 ) {
                status = ResultEnumeration.SUCCESS.value;
            } else if( ptr.resultCode == 1 ) {
                status = ResultEnumeration.REFUSED.value;
            } else {
                status = ResultEnumeration.ERROR.value;
            }

            List<Integer> erl = ptr.getExtendedResultCodes();

            // Of the listed codes, only the MAC error shows a dialog. The others are matched but
            // do nothing.
            if( erl!=null && erl.isEmpty() == false ) {
                for (Integer i : erl) {
                    if (i.equals(ExtendedResult.SYS_UPDATE_NEEDED.getCode())) {

                    } else if (i.equals(ExtendedResult.INCORRECT_PASSWORD.getCode())) {

                    } else if (i.equals(ExtendedResult.LOCKED_ACCOUNT.getCode())) {

                    } else if (i.equals(ExtendedResult.SESSION_TIMEOUT.getCode())) {

                    } else if (i.equals(ExtendedResult.AUTHENTICATION_ERROR.getCode())) {

                    } else if (i.equals(ExtendedResult.UNKNOWN_ACCOUNT.getCode())) {

                    } else if (i.equals(ExtendedResult.NO_ACCESS.getCode())) {

                    } else if (i.equals(ExtendedResult.EXPIRED_PASSWORD.getCode())) {

                    } else if( i.equals(ExtendedResult.MAC_ERROR.getCode())) {
                        UIRequest req12 = new UIRequest( ActionType.QUESTION,
                                "L'authentification d'un message entre le serveur et le lecteur de carte a échoué.",
                                30000L,
                                false,
                                UiHelper.validButtons,
                                MessageCode.MAC_ERROR );
                        uiCallback.postUIRequest( req12 );
                    }
                }

            } else {
                // A null list is replaced by an empty one, so the response never carries a null
                // extended-result list.
                if( ptr.getExtendedResultCodes() == null ) {
                    ptr.setExtendedResultCodesFromStrings( new ArrayList<String>());
                }
            }

            // A user abort adds extended result 30 on top of whatever the flow reported.
            if (aborted==true) {
                if (BufferingLogger.instance.isLoggable( Level.INFO )) {
                    BufferingLogger.instance.info("Add USER_ABORT extended result in the list.");
                }
                ptr.addExtendedResult( 30 );
            }

            // Send UI Status
            if( ResultEnumeration.SUCCESS.value.contentEquals( status)) {
                // A card counts as ICC unless the first transaction's application identifier is
                // non-empty and does not start with "CB". A missing response, context or
                // identifier keeps it true.
                boolean icc = true;
                if (ptr.completionResponse != null) {
                    if (ptr.completionResponse.responseBody != null &&
                            ptr.completionResponse.responseBody.transactionDataList != null &&
                            ptr.completionResponse.responseBody.transactionDataList.isEmpty() == false) {
                        TransactionData td = ptr.completionResponse.responseBody.transactionDataList.get(0);
                        if (td != null) {
                            if (td.context != null) {
                                if (td.context.applicationIdentifier != null &&
                                        td.context.applicationIdentifier.isEmpty() == false &&
                                        td.context.applicationIdentifier.startsWith("CB") == false ) {
                                    icc = false;
                                }
                            }
                        }
                    }
                }
                UiHelper.showAcceptedForType( uiCallback,
                                                ptr.languageCode,
                                                stRequest.getType(),
                                                ptr.contactless,
                                                icc );

            } else {

                UiHelper.showDeclinedForType( uiCallback,
                                                ptr.languageCode,
                                                stRequest.getType() );
            }

            // End of transaction (call the callback)
            if( BufferingLogger.instance.isLoggable( Level.INFO) ) {
                BufferingLogger.instance.info( "Final global transaction status: " + status );
            }

            // The mapped status replaces the one set by buildTransactionResponse. Amount and
            // currency are set only on success.
            TransactionResponse stResponse = buildTransactionResponse( ptr );
            stResponse.setGlobalStatus( status );

            if( ResultEnumeration.SUCCESS.value.contentEquals( status)) {
                stResponse.setAmount( ptr.amount );
                stResponse.setCurrency( new Currency( ptr.currencyAlpha, ptr.currencyFraction, ptr.randomSelectionMode) );
            }

            // Print tickets
            TicketPrinter.printTickets( stRequest, stResponse, terminalInfo, context, uiCallback );

            // Tickets are printed before the caller is told the transaction ended.
            uiCallback.transactionEnded( stResponse );

        } else {
            // A null ptr, from a missing request, type or client, is reported as error code 62.
            uiCallback.transactionEnded( errorResponseForCode( 62 ));
        }
    }

    // ===============================================================================================
    // NepClient implementation
    // ===============================================================================================

    @Override
    public synchronized void login( LoginRequest request ) {

        // A queued request is only logged, not rejected. run() handles them in order, one per
        // pass.
        if( requestQueue.isEmpty() == false ) {
            if( BufferingLogger.instance.isLoggable( Level.SEVERE) ) {
                BufferingLogger.instance.severe( "[StandAloneClient] - login() there is already a request in the list!!!" );
            }
        }

        // Add the request to the queue
        requestQueue.add( request );

        // Wakes the worker waiting in run() on this same monitor. The add above happens under the
        // lock, so the worker's isEmpty check cannot miss it.
        notify();
    }

    /**
     * Queued like login. The transaction itself runs later on the worker thread, and its result
     * comes back through transactionEnded.
     */
    @Override
    public synchronized void startTransaction( TransactionRequest request ) {

        if( requestQueue.isEmpty() == false ) {
            if( BufferingLogger.instance.isLoggable( Level.SEVERE) ) {
                BufferingLogger.instance.severe( "[StandAloneClient] - startTransaction() there is already a request in the list!!!" );
            }
        }

        // Add the request to the queue
        requestQueue.add( request );

        notify();
    }

    @Override
    public synchronized void getTerminalInformation() {

        if( requestQueue.isEmpty() == false ) {
            if( BufferingLogger.instance.isLoggable( Level.SEVERE) ) {
                BufferingLogger.instance.severe( "[StandAloneClient] - getTerminalInformation() there is already a request in the list!!!" );
            }
        }

        // Build a request object ...
        TerminalInfoRequest request = new TerminalInfoRequest();

        // Add the request on the queue
        requestQueue.add( request );

        notify();
    }

    @Override
    public String getVersion() {
        return VERSION + REVISION;
    }

    // ===============================================================================================
    // NepClientExtended
    // ===============================================================================================

    @Override
    public final synchronized void processQueue() {
    }

    @Override
    public void fetchLocalTransactionList() {
        if( BufferingLogger.instance.isLoggable( Level.SEVERE) ) {
            BufferingLogger.instance.severe( "fetchLocalTransactionList() not done" );
        }
    }

    @Override
    public void logoff(){
    }

    /**
     * Marks the terminal ready and sets the flag the transaction loop checks before each flow
     * start. A running flow reads the ready flag as its stop request, so the QR-code polling and
     * the waits in AbstractTransaction end too.
     */
    @Override
    public synchronized void abort() {
        // Both flags are set under this object's lock, which the worker thread does not hold while
        // it processes a request.
        terminalInfo.setReady(true);
        aborted = true;
    }

    @Override
    public synchronized String startUIRequest( UIRequest request ) {
        return "";
    }

    private void setDuplicateResponse( TerminalAppContext listener, PaymentTransaction transaction ) {

        // Uses the STAN typed in processDuplicateRequest, if any, through the transaction passed
        // in.
        XPDERequest req = XpdeRequestBuilder.createReprintLastTransactionRequest( listener, transaction );
        transaction.setDuplicateResponse( nepwebClient.send( req ));
    }

    private void sendReportRequest( TerminalAppContext listener, PaymentTransaction transaction, String type ){

        XPDERequest req = XpdeRequestBuilder.createReportRequest( listener, type );
        XPDEResponse resp;

        resp = nepwebClient.send( req );

        transaction.lastResponse = resp;

        // Without a response body the transaction keeps its defaults. Status, extended results and
        // ticket are each copied only when present.
        if( resp.responseBody != null ) {
            if( resp.responseBody.globalStatus != null ) {
                // Transaction status
                transaction.globalStatus = resp.responseBody.globalStatus.result;
                // Add extended result code...
                transaction.setExtendedResultCodesFromStrings( resp.responseBody.globalStatus.extendedResultList );
            }
            if( resp.responseBody.printOutput != null ) {
                transaction.receiptHeader = new String( resp.responseBody.printOutput.decodeTicket() );
            }
        }
    }

    private static String joinKey( String nepSaFileName, String s) {

        // For example ("loginResponse", "S1") gives "loginResponse_S1", while a null or empty
        // second part gives "loginResponse".
        if( s == null || s.isEmpty() == true ) {
            return nepSaFileName;
        }

        return nepSaFileName+'_'+s;
    }

    private void restoreEmvSettings( ReplyParameters replyParametersBiosBck ) throws Exception {

        boolean updated = false;

        // For each parameter set: when the login brought data with a header, they replace the
        // backup's copy and mark it for saving. When no data came, the backup's header goes back
        // onto the listener. Data without a header changes nothing.
        if( nepwebClient.listener.emvIccAidData != null ) {
            if( nepwebClient.listener.emvIccAidParameterFile != null ) {
                replyParametersBiosBck.nameFile = nepwebClient.listener.emvIccAidParameterFile;
                replyParametersBiosBck.title = new String( nepwebClient.listener.emvIccAidData );
                updated = true;
            }
        } else {
            nepwebClient.listener.emvIccAidParameterFile = replyParametersBiosBck.nameFile;
        }
        if( nepwebClient.listener.emvIccKeyData != null ) {
            if( nepwebClient.listener.emvIccKeyParameterFile != null ) {
                replyParametersBiosBck.titleFile = nepwebClient.listener.emvIccKeyParameterFile;
                replyParametersBiosBck.code = new String( nepwebClient.listener.emvIccKeyData );
                updated = true;
            }
        } else {
            nepwebClient.listener.emvIccKeyParameterFile = replyParametersBiosBck.titleFile;
        }
        if( nepwebClient.listener.emvCtlData != null ) {
            if( nepwebClient.listener.emvCtlParameterFile != null ) {
                replyParametersBiosBck.codeFile = nepwebClient.listener.emvCtlParameterFile;
                replyParametersBiosBck.message = new String( nepwebClient.listener.emvCtlData );
                updated = true;
            }
        } else {
            nepwebClient.listener.emvCtlParameterFile = replyParametersBiosBck.codeFile;
        }
        // The currency list is the one set whose saved value also goes back onto the listener, so
        // processLoginRequest can parse currencies even when this login sent none.
        if( nepwebClient.listener.currencyList != null && nepwebClient.listener.currencyList.isEmpty() == false ) {
            UIRequest req = new UIRequest( ActionType.MESSAGE,
                    "Chargement des devises...", MessageCode.CURRENCY_LOADING );
            uiCallback.postUIRequest( req );

            if( nepwebClient.listener.currencyParameterFile != null ) {
                replyParametersBiosBck.messageFile = nepwebClient.listener.currencyParameterFile;
                replyParametersBiosBck.status = nepwebClient.listener.currencyList;
                updated = true;
            }
        } else {
            nepwebClient.listener.currencyParameterFile = replyParametersBiosBck.messageFile;
            nepwebClient.listener.currencyList = replyParametersBiosBck.status;
        }
        if( nepwebClient.listener.forbiddenProducts != null ) {
            if( nepwebClient.listener.forbiddenProductsParameterFile != null ) {
                replyParametersBiosBck.statusFile = nepwebClient.listener.forbiddenProductsParameterFile;
                replyParametersBiosBck.reference = nepwebClient.listener.forbiddenProducts;
                updated = true;
            }
        } else {
            nepwebClient.listener.forbiddenProductsParameterFile = replyParametersBiosBck.statusFile;
        }

        if( updated == true ) {
            UIRequest req = new UIRequest( ActionType.MESSAGE,
                    "Sauvegarde des paramètres EMV...", MessageCode.EMV_SETTINGS_PERSISTENCE );
            uiCallback.postUIRequest( req );

            // Saved under the listener's current store, so the per-store logins and the final base
            // merge write separate keys.
            saveEmvSettings( replyParametersBiosBck, nepwebClient.listener.storeIdentifier );
        }
    }

    private boolean sendPrintCommand() {

        // Rebuilds the session from the stored login response without contacting the server.
        // Returns false when nothing is stored for the current store key, when deserializing gives
        // null, or on any exception.
        try {
            // Load Login response
            String sid = null;
            // With no client, sid stays null and the bare "loginResponse" key is read.
            if( nepwebClient != null && nepwebClient.listener != null ) {
                sid = nepwebClient.listener.storeIdentifier;
            }
            String s = PrefStore.getPreference( context,
                    joinKey("loginResponse", sid), null );

            if( s != null && s.isEmpty() == false ) {
                if (nepwebClient == null) {
                    // Re-Init Nepsa client
                    String url = PrefStore.getPreference( context,
                            "lastURL", null );
                    String tmpUrl[] = {url};
                    // The rebuilt client uses only the last URL saved at login, with FIRST_ALIVE
                    // balancing. Its context has no user name.
                    nepwebClient = new NepWebClient( tmpUrl, LoadBalancingAlgorithm.FIRST_ALIVE.code, context, true );
                    // Set common parameter for all request
                    nepwebClient.listener = new TerminalAppContext( null,
                            terminalInfo.getDeviceId(),
                            null,
                            null,
                            null,
                            null);
                }
                // Applying the stored response restores the status, merchant data and store list
                // that processLoginRequest had after the real login.
                XPDEResponse loginRsp = NepWebClient.deSerialize( s );
                if( loginRsp == null ) {
                    return false;
                }
                nepwebClient.listener.applyResponse( loginRsp );

                s = PrefStore.getPreference( context,
                        "timeGAP", null );

                // A bad "timeGAP" value is only logged, and the previous time gap is kept.
                if( s != null && s.isEmpty() == false ) {
                    try {
                        nepwebClient.listener.timeGap = Long.parseLong( s );
                    } catch (Exception e) {
                        BufferingLogger.instance.severe("loadStoredLogin() time GAP " + e);
                    }
                }
                // The EMV headers and currency list saved for this store go onto the listener, as
                // restoreEmvSettings does after a real login.
                ReplyParameters params = loadEmvSettings( sid );
                nepwebClient.listener.emvIccAidParameterFile = params.nameFile;
                nepwebClient.listener.emvIccKeyParameterFile = params.titleFile;
                nepwebClient.listener.emvCtlParameterFile = params.codeFile;
                nepwebClient.listener.currencyParameterFile = params.messageFile;
                nepwebClient.listener.currencyList = params.status;
                nepwebClient.listener.forbiddenProductsParameterFile = params.statusFile;
                // End of EMV settings...

            } else {
                return false;
            }

        } catch ( Exception e ) {
            if( BufferingLogger.instance.isLoggable( Level.SEVERE) ) {
                BufferingLogger.instance.severe( "loadStoredLogin() "+e );
            }
            return false;
        }

        return true;
    }
}
