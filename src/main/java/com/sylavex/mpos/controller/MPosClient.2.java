package com.sylavex.mpos.controller;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.sylavex.BufferingLogger;
import com.sylavex.NepClientExtended;
import com.sylavex.NepWebClient;
import com.sylavex.TerminalAppContext;
import com.sylavex.PrefStore;
import com.sylavex.XpdeRequestBuilder;
import com.sylavex.AbstractMessageThread;
import com.sylavex.BluetoothConnector;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.ExtendedResult;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.nepsa.xml.simplexml.xpde.HeaderParameterFile;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;
import com.sylavex.ApduCommand;
import com.sylavex.TerminalSession;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Card-reader client that runs the login sequence. It connects the reader, authenticates at the
 * server, brings the reader's parameter files and firmware up to date, restarts the reader when
 * needed and reports the result through the UI callback.
 */
public class MPosClient extends NepClientExtended {

    /**
     * Both values are sent to the server in the init request.
     */
    private static String version = "2.0.7-a";
    private static String revisionSuffix = "-REV20443";
    private static final Logger logger = BufferingLogger.instance;
    private static final boolean debugEnabled = false;
    private static final boolean debug = false;

    private AbstractMessageThread cardReader;
    private boolean cardReaderConnected = false;
    private boolean initialized = false;
    private BluetoothDevice bluetoothDevice;
    private UsbDevice usbDevice;
    private String terminalId;
    private String merchantId;
    private String cardType;
    private String currentTransactionId;
    private String clientId;
    private boolean busy;
    private boolean cardRemoved;
    private boolean cardExpired;
    private boolean bluetoothDisabled = false;
    private String pendingMessage = null;
    private boolean aidUnknown;
    private boolean allowBluetooth = false;

    //NEPWEB COMMUNICATION
    private String[] nepwebUrls;
    private LoadBalancingAlgorithm loadBalancing;

    private static byte[] emvCache = null;

    private static BroadcastReceiver usbPermissionReceiver;

    private static PendingIntent permissionIntent;

    private boolean displayPending = false;

    /**
     * The single-label answer set for the MAC error notice. The update questions use their own
     * local two-label arrays.
     */
    private final String[] validateLabels = new String[] { "VALIDER" };

    /**
     * Suffix of the per-reader settings file "<reader name>-EmvSettings.dat". It is also a
     * preference key, cleared when a new merchant ID is entered.
     */
    private static final String EMV_SETTINGS_FILE = "EmvSettings.dat";

    /**
     * Processes a login request: connects the card reader, authenticates at the server,
     * updates the parameter files of the card reader and notifies the UI of the result.
     *
     * @param loginRequest The login request.
     */
    private void processLoginRequest(final LoginRequest loginRequest) {

        if (logger != null && logger.isLoggable(Level.ALL)) logger.info("Processing login request...");

        boolean error = false;
        // Reset so that any exit before a client is built falls into the error branch at the end.
        this.nepwebClient = null;
        boolean spm20Migration = false;
        boolean spm20Client = false;

        // silentMode both enables Bluetooth for connect() and makes boot and firmware updates
        // start without asking the user.
        allowBluetooth = loginRequest.silentMode;

        // An open connection is reused. connect() runs only when none is open, with the terminal
        // from the request when one is given.
        if (!cardReaderConnected) {

            if (loginRequest.getConnectedTerminal() != null) {

                cardReaderConnected = connect(loginRequest.getConnectedTerminal(), allowBluetooth);

            } else {

                cardReaderConnected = connect(null, allowBluetooth);
            }

        } else {

            if (logger != null && logger.isLoggable(Level.ALL))
                logger.info("The card reader connection should already be opened...");
        }

        //CASE WHERE A CARD READER (BLUETOOTH/FTAD) IS CONNECTED
        if (cardReaderConnected && terminalId != null && !terminalId.isEmpty()) {

            // This block runs only when the reader is connected and has reported a terminal ID.
            // Otherwise the error branch reports a reader connection failure.
            nepwebUrls = loginRequest.getNepwebUrlList();
            loadBalancing = loginRequest.getLoadBalancingAlgorithm();

            //CASE WHERE NEPWEB URLS ARE GIVEN
            if (nepwebUrls.length > 0) {

                //CREATING THE SERVER CLIENT
                nepwebClient = new NepWebClient(nepwebUrls, loadBalancing.code, context, displayPending);

                // Any exception in the login sequence is caught at the end of this try. It sets
                // error and is reported through the single loginEnded call below.
                try {

                    //UPDATE UI
                    UIRequest uiRequest = new UIRequest(ActionType.MESSAGE,
                            "V\u00e9rification des param\u00e8tres EMV...",
                            MessageCode.EMV_SETTINGS_CHECK);
                    uiCallback.postUIRequest(uiRequest);

                    //LOAD EMV SETTINGS
                    TerminalSession session = loadEmvSettings(getReaderName());

                    //UPDATE UI
                    uiRequest = new UIRequest(ActionType.MESSAGE, "Authentification NepSA serveur...",
                            MessageCode.SYLAVEX_SERVER_AUTHENTICATION);
                    uiCallback.postUIRequest(uiRequest);

                    // allowMigration is false for every listed reader version and for a null,
                    // empty or unrecognised version. It is true only for a "2." or "4." version
                    // that is not listed. For example, "2.30.53b" gives false, "2.30.54" gives
                    // true and "5.1" gives false. The flag is sent in the init request and gates
                    // the terminal.cfg download below.
                    String cardReaderVersion = getCardReaderVersion();
                    boolean allowMigration = false;

                    if (cardReaderVersion != null && !cardReaderVersion.isEmpty()) {

                        if (cardReaderVersion.startsWith("2.")) {
                            if (cardReaderVersion.contentEquals("2.30.36") ||
                                    cardReaderVersion.contentEquals("2.30.37") ||
                                    cardReaderVersion.contentEquals("2.30.38") ||
                                    cardReaderVersion.contentEquals("2.30.39") ||
                                    cardReaderVersion.contentEquals("2.30.41") ||
                                    cardReaderVersion.contentEquals("2.30.43") ||
                                    cardReaderVersion.contentEquals("2.30.44") ||
                                    cardReaderVersion.contentEquals("2.30.44b") ||
                                    cardReaderVersion.contentEquals("2.30.44c") ||
                                    cardReaderVersion.contentEquals("2.30.45") ||
                                    cardReaderVersion.contentEquals("2.30.46") ||
                                    cardReaderVersion.contentEquals("2.30.47") ||
                                    cardReaderVersion.contentEquals("2.30.48o") ||
                                    cardReaderVersion.contentEquals("2.30.49") ||
                                    cardReaderVersion.contentEquals("2.30.4a") ||
                                    cardReaderVersion.contentEquals("2.30.4b") ||
                                    cardReaderVersion.contentEquals("2.30.4c") ||
                                    cardReaderVersion.contentEquals("2.30.4d") ||
                                    cardReaderVersion.contentEquals("2.30.4f") ||
                                    cardReaderVersion.contentEquals("2.30.50") ||
                                    cardReaderVersion.contentEquals("2.30.53") ||
                                    cardReaderVersion.contentEquals("2.30.53a") ||
                                    cardReaderVersion.contentEquals("2.30.53b")) {

                                allowMigration = false;

                            } else {

                                allowMigration = true;
                            }

                        } else if (cardReaderVersion.startsWith("4.")) {
                            if (cardReaderVersion.contentEquals("4.0.8") ||
                                    cardReaderVersion.contentEquals("4.0.10") ||
                                    cardReaderVersion.contentEquals("4.0.11") ||
                                    cardReaderVersion.contentEquals("4.0.13") ||
                                    cardReaderVersion.contentEquals("4.0.15") ||
                                    cardReaderVersion.contentEquals("4.0.21") ||
                                    cardReaderVersion.contentEquals("4.0.22") ||
                                    cardReaderVersion.contentEquals("4.0.24") ||
                                    cardReaderVersion.contentEquals("4.0.25") ||
                                    cardReaderVersion.contentEquals("4.0.26") ||
                                    cardReaderVersion.contentEquals("4.0.27") ||
                                    cardReaderVersion.contentEquals("4.0.34a") ||
                                    cardReaderVersion.contentEquals("4.0.34f") ||
                                    cardReaderVersion.contentEquals("4.0.34g") ||
                                    cardReaderVersion.contentEquals("4.0.35") ||
                                    cardReaderVersion.contentEquals("4.0.36") ||
                                    cardReaderVersion.contentEquals("4.0.39") ||
                                    cardReaderVersion.contentEquals("4.0.40") ||
                                    cardReaderVersion.contentEquals("4.0.40a") ||
                                    cardReaderVersion.contentEquals("4.0.40a1") ||
                                    cardReaderVersion.contentEquals("4.0.40b") ||
                                    cardReaderVersion.contentEquals("4.0.41") ||
                                    cardReaderVersion.contentEquals("4.0.41a") ||
                                    cardReaderVersion.contentEquals("4.0.41b") ||
                                    cardReaderVersion.contentEquals("4.0.42") ||
                                    cardReaderVersion.contentEquals("4.0.43")) {

                                allowMigration = false;

                            } else {

                                allowMigration = true;
                            }
                        }
                    }

                    String preferenceMerchantId = PrefStore.getPreference(context, "merchantID", "");

                    // The merchant identifier is resolved in one of three ways. A username login
                    // takes it from the request. Otherwise the stored identifier is reused, but
                    // only when the stored merchant ID equals the requested one. In any other case
                    // the stored login data are cleared and the identifier is asked for again.
                    String merchantIdentifier;

                    //RESOLVING THE MERCHANT IDENTIFIER
                    if (loginRequest.getUsername() != null) {

                        //CASE BY USERNAME
                        BufferingLogger.instance.info("processLoginRequest(), login with user");

                        merchantIdentifier = loginRequest.getMerchantId();

                    } else if (preferenceMerchantId != null && !preferenceMerchantId.isEmpty()
                            && preferenceMerchantId.contentEquals(loginRequest.getMerchantId())) {

                        //CASE BY MERCHANT ID ALREADY STORED
                        BufferingLogger.instance.info("processLoginRequest(), login with merchantId stored");

                        // Defaults to null when nothing was stored, and that null is sent as is in
                        // the init request.
                        merchantIdentifier = PrefStore.getPreference(context, "merchantIdentifier", null);

                        nepwebClient.listener = new TerminalAppContext(
                                null,
                                terminalId,
                                cardType,
                                merchantId,
                                currentTransactionId,
                                loginRequest.getSupplierName()
                        );

                    } else {

                        //CASE BY MERCHANT ID NOT YET STORED
                        BufferingLogger.instance.info("processLoginRequest(), login with merchantId not yet stored");

                        //INITIALIZE PREFERENCES
                        PrefStore.putPreference(context, "userName", "");
                        // These preferences are cleared before the new merchant is confirmed, so a
                        // cancelled request below still leaves them empty.
                        PrefStore.putPreference(context, "merchantID", "");
                        PrefStore.putPreference(context, "merchantIdentifier", "");
                        PrefStore.putPreference(context, "nlpa", "");
                        PrefStore.putPreference(context, EMV_SETTINGS_FILE, "");

                        //CREATING THE CONNECTION CONTEXT
                        nepwebClient.listener = new TerminalAppContext(
                                null,
                                terminalId,
                                cardType,
                                merchantId,
                                currentTransactionId,
                                loginRequest.getSupplierName()
                        );

                        //ASK FOR MERCHANT ID FOR CARD
                        merchantIdentifier = askMerchantId(loginRequest.getMerchantId());

                        // A null identifier ends the login at once with an ERROR result and
                        // SYS_NOTHING. The return skips the final error handling, so logoff() is
                        // not called and the reader connection stays open.
                        if (merchantIdentifier == null) {

                            List<Integer> extendedResultList = new ArrayList<Integer>();
                            extendedResultList.add(Integer.valueOf(ExtendedResult.SYS_NOTHING.getCode()));

                            uiCallback.loginEnded(new LoginResponse(ResultEnumeration.ERROR.value,
                                    extendedResultList, loginRequest.getToken(), null, null,
                                    -1, null, null, 0, null));

                            return;
                        }
                    }

                    //CHECK PARAMETERS
                    XPDERequest initRequest = XpdeRequestBuilder.createInitRequest(
                            terminalId,
                            cardType,
                            merchantId,
                            currentTransactionId,
                            loginRequest.getUsername(),
                            loginRequest.getPassword(),
                            "fr",
                            loginRequest.getToken(),
                            merchantIdentifier,
                            session.firstHeader,
                            session.secondHeader,
                            session.thirdHeader,
                            session.fourthHeader,
                            session.fifthHeader,
                            version,
                            revisionSuffix,
                            clientId,
                            allowMigration
                    );

                    // For a username login the context is built only after this call.
                    // applyResponse below writes into whichever object is set at that point, so
                    // that assignment has to stay before it.
                    XPDEResponse response = callWebMethod(initRequest);

                    //CASE BY USERNAME
                    if (loginRequest.getUsername() != null) {

                        //STORE CONNECTED USER INFORMATION
                        nepwebClient.listener = new TerminalAppContext(
                                loginRequest.getUsername(),
                                terminalId,
                                cardType,
                                merchantId,
                                currentTransactionId,
                                loginRequest.getSupplierName()
                        );
                    }

                    //UPDATING STATUS PARAMETERS (PARAMETER FILES STATUS, OPTIONS ...)
                    nepwebClient.listener.applyResponse(response);

                    if (logger != null && logger.isLoggable(Level.ALL))
                        logger.info(nepwebClient.listener.describe());

                    // downloaded triggers saving the headers to the settings file, and restart
                    // triggers the reader reboot. A currency update sets downloaded only, so on
                    // its own it never forces a restart.
                    boolean downloaded = false;
                    boolean restart = false;

                    //DOWNLOADING EMV AID (APPLICATION IDENTIFIER) PARAMETER FILE
                    if (nepwebClient.listener.emvIccAidTableIndex > 0) {

                        //UPDATE UI
                        uiRequest = new UIRequest(ActionType.MESSAGE, "Chargement du fichier f:\\iccapp.cfg...",
                                MessageCode.AID_FILE_LOADING);
                        // The last argument of downloadFile differs for each file kind: 1 for the
                        // AID file, 2 for keys, 4 for contactless, 5 for terminal configuration, 3
                        // for boot and 6 for firmware.
                        uiCallback.postUIRequest(uiRequest);

                        //DOWNLOAD FIRST PARAMETER FILE
                        downloadFile("f:\\iccapp.cfg", nepwebClient.listener.emvIccAidTableIndex,
                                1, initRequest, 1);

                        //IF A PARAMETER FILE HEADER HAS BEEN UPDATED
                        if (nepwebClient.listener.emvIccAidParameterFile != null) {

                            //PERSIST UPDATED PARAMETER FILE
                            session.firstHeader = nepwebClient.listener.emvIccAidParameterFile;
                            // The session header changes only when the download left a new header
                            // in the listener. Without one, nothing is marked for saving or
                            // restart.
                            downloaded = true;
                            restart = true;
                        }

                        // Sent after each download, whether or not a new header came back.
                        sendStandBy();

                    } else {

                        // A positive index means the server has a newer file to load. Otherwise
                        // the header read from the settings file is copied into the listener, so
                        // it describes what the reader already holds.
                        nepwebClient.listener.emvIccAidParameterFile = session.firstHeader;
                    }

                    //DOWNLOADING EMV KEYS PARAMETER FILE
                    if (nepwebClient.listener.emvIccKeyIndex > 0) {

                        //UPDATE UI
                        uiRequest = new UIRequest(ActionType.MESSAGE, "Chargement du fichier f:\\cakeys.cfg...",
                                MessageCode.KEY_FILE_LOADING);
                        uiCallback.postUIRequest(uiRequest);

                        //DOWNLOAD EMV KEYS PARAMETER FILE
                        downloadFile("f:\\cakeys.cfg", nepwebClient.listener.emvIccKeyIndex,
                                1, initRequest, 2);

                        //IF A PARAMETER FILE HEADER HAS BEEN UPDATED
                        if (nepwebClient.listener.emvIccKeyParameterFile != null) {

                            //PERSIST UPDATED PARAMETER FILE
                            session.secondHeader = nepwebClient.listener.emvIccKeyParameterFile;
                            downloaded = true;
                            restart = true;
                        }

                        sendStandBy();

                    } else {

                        nepwebClient.listener.emvIccKeyParameterFile = session.secondHeader;
                    }

                    // The contactless file is handled only when the response carries transaction
                    // tags and the card type starts with t2., 2., t4. or 4. but not with one of
                    // the excluded prefixes. These are prefix tests, so "2.30.44c" and "4.0.34g"
                    // are excluded too, while "t4.0.35" passes. When this block is skipped, the
                    // session keeps its third header and the listener's contactless header is not
                    // filled from it.
                    if (nepwebClient.listener.transactionTags != null
                            && !nepwebClient.listener.transactionTags.isEmpty()
                            && (cardType.startsWith("t2.")
                            || cardType.startsWith("2.")
                            || cardType.startsWith("t4.")
                            || cardType.startsWith("4."))
                            && !cardType.startsWith("t2.30.43")
                            && !cardType.startsWith("2.30.43")
                            && !cardType.startsWith("t2.30.44")
                            && !cardType.startsWith("2.30.44")
                            && !cardType.startsWith("t4.0.27")
                            && !cardType.startsWith("4.0.27")
                            && !cardType.startsWith("t4.0.34")
                            && !cardType.startsWith("4.0.34")) {

                        //DOWNLOADING EMV CTL PARAMETER FILE IF NECESSARY
                        if (nepwebClient.listener.emvCtlIndex > 0) {

                            uiRequest = new UIRequest(ActionType.MESSAGE,
                                    "Chargement du fichier f:\\contactless.cfg...",
                                    MessageCode.CTL_FILE_LOADING);
                            uiCallback.postUIRequest(uiRequest);

                            downloadFile("f:\\contactless.cfg", nepwebClient.listener.emvCtlIndex,
                                    1, initRequest, 4);

                            if (nepwebClient.listener.emvCtlParameterFile != null) {

                                session.thirdHeader = nepwebClient.listener.emvCtlParameterFile;
                                downloaded = true;
                                restart = true;
                            }

                            sendStandBy();

                        } else {

                            nepwebClient.listener.emvCtlParameterFile = session.thirdHeader;
                        }
                    }

                    //UPDATING THE CURRENCY LIST
                    String currencies = nepwebClient.listener.currencyList;

                    // Currencies have no file to download. A non-empty list from the server is
                    // kept with its header, and an empty one is replaced by the list saved in the
                    // session.
                    if (!currencies.isEmpty()) {

                        uiRequest = new UIRequest(ActionType.MESSAGE, "Chargement des devises...",
                                MessageCode.CURRENCY_LOADING);
                        uiCallback.postUIRequest(uiRequest);

                        if (nepwebClient.listener.currencyParameterFile != null) {

                            session.fourthHeader = nepwebClient.listener.currencyParameterFile;
                            session.text = currencies;
                            downloaded = true;
                        }

                    } else {

                        nepwebClient.listener.currencyParameterFile = session.fourthHeader;
                        nepwebClient.listener.currencyList = session.text;
                    }

                    // terminal.cfg is handled only for readers whose version allowed migration
                    // above.
                    if (allowMigration) {

                        //DOWNLOADING THE TERMINAL CONFIGURATION PARAMETER FILE IF NECESSARY
                        if (nepwebClient.listener.terminalConfigIndex > 0) {

                            uiRequest = new UIRequest(ActionType.MESSAGE,
                                    "Chargement du fichier f:\\terminal.cfg...",
                                    MessageCode.TERMINAL_FILE_LOADING);
                            uiCallback.postUIRequest(uiRequest);

                            downloadFile("f:\\terminal.cfg",
                                    nepwebClient.listener.terminalConfigIndex,
                                    1, initRequest, 5);

                            if (nepwebClient.listener.terminalConfigParameterFile != null) {

                                session.fifthHeader = nepwebClient.listener.terminalConfigParameterFile;
                                downloaded = true;

                                restart = true;
                            }

                            sendStandBy();

                        } else {

                            nepwebClient.listener.terminalConfigParameterFile = session.fifthHeader;
                        }
                    }

                    //DOWNLOADING THE BOOT FILE
                    int bootIndex = nepwebClient.listener.sectionIndex;
                    String bootFileName = nepwebClient.listener.sectionDescription;

                    if (bootIndex > 0) {

                        if (logger != null && logger.isLoggable(Level.ALL))
                            logger.info("Boot file update in progress...");

                        if (bootFileName != null) {

                            if (logger != null && logger.isLoggable(Level.ALL))
                                logger.info("Client file name: " +
                                        bootFileName.toLowerCase(Locale.getDefault()));

                            // A file whose name contains "neptingspm20" marks an SPm20 client.
                            // Loading it turns the restart into a migration, which ends the login
                            // with SPM20_MIGRATION instead of reconnecting.
                            if (bootFileName.toLowerCase(Locale.getDefault())
                                    .contains("neptingspm20")) {

                                spm20Client = true;
                            }

                        } else {

                            if (logger != null && logger.isLoggable(Level.ALL))
                                logger.info("Client file name is null");
                        }

                        // The reader is updated without asking when the server flags it or when
                        // the request is in silent mode.
                        if (nepwebClient.listener.sectionFlag || loginRequest.silentMode) {

                            //DOWNLOADING BOOT AUTOMATICALLY
                            uiRequest = new UIRequest(ActionType.MESSAGE,
                                    "Chargement du programme dans le lecteur, ne pas fermer l'application s.v.p...",
                                    MessageCode.POSMATE_FIRMWARE_UPDATE);
                            uiCallback.postUIRequest(uiRequest);

                            downloadFile("f:\\boot", bootIndex, 1, initRequest, 3);

                            restart = true;

                            if (spm20Client) {

                                spm20Migration = true;
                            }

                        } else {

                            // This local array shadows the single-label field. Only an answer
                            // equal to "OUI", ignoring case, starts the download. Any other
                            // answer, or null, leaves the reader as it is and restart unchanged.
                            String[] validateLabels = new String[] {
                                    "NON", "OUI"
                            };

                            String answer = null;

                            if (!spm20Client) {

                                //ASK TO USER TO UPDATE THE CARD READER
                                uiRequest = new UIRequest(ActionType.QUESTION,
                                        "Voulez vous proc\u00e9der \u00e0 la mise \u00e0 jour du terminal ?",
                                        30000L, false, validateLabels,
                                        MessageCode.TERMINAL_UPDATE_QUESTION);

                                answer = uiCallback.postUIRequest(uiRequest);

                            } else {

                                //ASK TO USER TO MIGRATE THE CARD READER
                                uiRequest = new UIRequest(ActionType.QUESTION,
                                        "Voulez vous proc\u00e9der \u00e0 la mise \u00e0 jour du terminal ?",
                                        30000L, false, validateLabels,
                                        MessageCode.TERMINAL_MIGRATE_QUESTION);

                                answer = uiCallback.postUIRequest(uiRequest);

                                if (logger != null && logger.isLoggable(Level.ALL))
                                    logger.info("SPm20 client migration detected");
                            }

                            if (answer != null) {

                                //DOWNLOAD BOOT IF ANSWER IS OUI
                                if (answer.equalsIgnoreCase("OUI")) {

                                    if (logger != null && logger.isLoggable(Level.ALL))
                                        logger.info("The answer is OUI");

                                    //UPDATE UI
                                    uiRequest = new UIRequest(ActionType.MESSAGE,
                                            "Chargement du programme dans le lecteur, ne pas fermer l'application s.v.p...",
                                            MessageCode.POSMATE_FIRMWARE_UPDATE);
                                    uiCallback.postUIRequest(uiRequest);

                                    //DOWNLOAD BOOT
                                    downloadFile("f:\\boot", bootIndex, 1, initRequest, 3);
                                    restart = true;

                                    if (spm20Client) {

                                        spm20Migration = true;
                                    }

                                } else {

                                    if (logger != null && logger.isLoggable(Level.ALL))
                                        logger.info("The answer is not OUI: " + answer);
                                }

                            } else {

                                if (logger != null && logger.isLoggable(Level.ALL))
                                    logger.info("The answer is null.");
                            }
                        }
                    }

                    //DOWNLOADING THE FIRMWARE
                    int appIndex = nepwebClient.listener.extraIndex;
                    String appFileName = nepwebClient.listener.extraDescription;

                    // The name is examined even when appIndex is 0. The boot step has already run,
                    // so a spm20Client set here only affects the firmware download below.
                    if (appFileName != null) {

                        if (logger != null && logger.isLoggable(Level.ALL))
                            logger.info("Client file name: " +
                                    appFileName.toLowerCase(Locale.getDefault()));

                        if (appFileName.toLowerCase(Locale.getDefault())
                                .contains("neptingspm20")) {

                            spm20Client = true;
                        }

                    } else {

                        if (logger != null && logger.isLoggable(Level.ALL))
                            logger.info("Client file name is null");
                    }

                    if (appIndex > 0) {

                        if (logger != null && logger.isLoggable(Level.ALL))
                            logger.info("Firmware file update in progress...");

                        if (nepwebClient.listener.extraFlag || loginRequest.silentMode) {

                            //DOWNLOADING FIRMWARE AUTOMATICALLY
                            uiRequest = new UIRequest(ActionType.MESSAGE,
                                    "Chargement du programme dans le lecteur, ne pas fermer l'application s.v.p...",
                                    MessageCode.POSMATE_FIRMWARE_UPDATE);
                            uiCallback.postUIRequest(uiRequest);

                            // The firmware goes to the same target path as the boot file. Only the
                            // index and the last argument tell them apart.
                            downloadFile("f:\\boot", appIndex, 1, initRequest, 6);

                            restart = true;

                            if (spm20Client) {

                                spm20Migration = true;
                            }

                        } else {

                            String[] validateLabels =
                                    new String[] {"NON", "OUI"};

                            //ASK TO USER TO UPDATE THE CARD READER
                            uiRequest = new UIRequest(ActionType.QUESTION,
                                    "Voulez vous proc\u00e9der \u00e0 la mise \u00e0 jour du terminal ?",
                                    30000L, false, validateLabels,
                                    MessageCode.TERMINAL_UPDATE_QUESTION);

                            String answer = uiCallback.postUIRequest(uiRequest);

                            if (answer != null) {

                                if (answer.equalsIgnoreCase("OUI")) {

                                    if (logger != null && logger.isLoggable(Level.ALL))
                                        logger.info("The answer is OUI");

                                    //UPDATE UI
                                    uiRequest = new UIRequest(ActionType.MESSAGE,
                                            "Chargement du programme dans le lecteur, ne pas fermer l'application s.v.p...",
                                            MessageCode.POSMATE_FIRMWARE_UPDATE);
                                    uiCallback.postUIRequest(uiRequest);

                                    //DOWNLOAD FIRMWARE
                                    downloadFile("f:\\boot", appIndex, 1, initRequest, 6);
                                    restart = true;

                                    if (spm20Client) {

                                        spm20Migration = true;
                                    }

                                } else {

                                    if (logger != null && logger.isLoggable(Level.ALL))
                                        logger.info("The answer is not OUI: " + answer);
                                }

                            } else {

                                if (logger != null && logger.isLoggable(Level.ALL))
                                    logger.info("The answer is null.");
                            }
                        }
                    }

                    // Saves every header the session holds, not only the ones updated in this
                    // login. Each present header becomes one line,
                    // "tableName;creationTimestamp;checksum;", in first-to-fifth order. The
                    // currency header is followed by a "Currency list: " line. For example, a
                    // first header with table T1, timestamp 100 and checksum 7 gives
                    // "T1;100;7;\n". An absent header leaves no line.
                    if (downloaded) {

                        //SAVE PARAMETER FILES
                        uiRequest = new UIRequest(ActionType.MESSAGE, "Sauvegarde des param\u00e8tres EMV...",
                                MessageCode.EMV_SETTINGS_PERSISTENCE);
                        uiCallback.postUIRequest(uiRequest);

                        final String preferenceName = getReaderName();

                        if (logger != null && logger.isLoggable(Level.ALL)) {

                            logger.info("Save terminal EMV settings to file "
                                    + preferenceName + "-" + EMV_SETTINGS_FILE);
                        }

                        // Thrown so that it reaches the outer catch; a missing context fails the
                        // login instead of silently writing no file.
                        if (context == null) {

                            throw new Exception("The application context given to the mpos library is null.");
                        }

                        FileOutputStream fos = null;
                        OutputStreamWriter fosw = null;

                        StringBuilder builder = new StringBuilder();

                        if (session.firstHeader != null) {

                            builder.append(session.firstHeader.tableName);
                            builder.append(";");
                            builder.append(session.firstHeader.creationTimestamp);
                            builder.append(";");
                            builder.append(session.firstHeader.checksum);
                            builder.append(";");
                            builder.append("\n");
                        }

                        if (session.secondHeader != null) {

                            builder.append(session.secondHeader.tableName);
                            builder.append(";");
                            builder.append(session.secondHeader.creationTimestamp);
                            builder.append(";");
                            builder.append(session.secondHeader.checksum);
                            builder.append(";");
                            builder.append("\n");
                        }

                        if (session.thirdHeader != null) {

                            builder.append(session.thirdHeader.tableName);
                            builder.append(";");
                            builder.append(session.thirdHeader.creationTimestamp);
                            builder.append(";");
                            builder.append(session.thirdHeader.checksum);
                            builder.append(";");
                            builder.append("\n");
                        }

                        if (session.fourthHeader != null) {

                            builder.append(session.fourthHeader.tableName);
                            builder.append(";");
                            builder.append(session.fourthHeader.creationTimestamp);
                            builder.append(";");
                            builder.append(session.fourthHeader.checksum);
                            builder.append(";");
                            builder.append("\n");
                            builder.append("Currency list: ");
                            builder.append(session.text);
                            builder.append("\n");
                        }

                        if (session.fifthHeader != null) {

                            builder.append(session.fifthHeader.tableName);
                            builder.append(";");
                            builder.append(session.fifthHeader.creationTimestamp);
                            builder.append(";");
                            builder.append(session.fifthHeader.checksum);
                            builder.append(";");
                            builder.append("\n");
                        }

                        String data = builder.toString();

                        // MODE_PRIVATE replaces any earlier content of "<reader
                        // name>-EmvSettings.dat". For a reader named R1 the file is
                        // "R1-EmvSettings.dat".
                        try {

                            //OUVERTURE DU FICHIER ET ECRITURE DES DONNEES
                            fos = context.openFileOutput(preferenceName + "-"
                                    + EMV_SETTINGS_FILE, Context.MODE_PRIVATE);

                            fos.flush();

                            fosw = new OutputStreamWriter(fos);
                            fosw.write(data);
                            fosw.flush();

                        } catch (Exception e) {

                            e.printStackTrace();

                            // This exception, like the one for a null context, goes to the outer
                            // catch. That catch marks the login as failed and skips the restart
                            // step, even when new files were already loaded into the reader.
                            throw new Exception("Failed to write data in "
                                    + preferenceName
                                    + "-EmvSettings.dat.");

                        } finally {

                            try {

                                if (fosw != null) {

                                    fosw.close();
                                }

                                if (fos != null) {

                                    fos.close();
                                }

                            } catch (IOException e) {

                                e.printStackTrace();

                                // An exception thrown from this finally block replaces any
                                // exception already thrown by the try block.
                                throw new Exception("Failed to save data in "
                                        + preferenceName
                                        + "-EmvSettings.dat.");
                            }
                        }
                    }

                    // Exceptions while sending the restart command are caught locally, so the
                    // logoff, the pause and the reconnection still happen if the reader never
                    // answers.
                    if (restart) {

                        //REQUESTING THE CARD READER RESTART
                        uiRequest = new UIRequest(ActionType.MESSAGE,
                                "Red\u00e9marrage du lecteur, ne pas fermer l'application s.v.p...",
                                MessageCode.POSMATE_RESTART);
                        uiCallback.postUIRequest(uiRequest);

                        if (logger != null && logger.isLoggable(Level.ALL))
                            logger.info("Restarting the card reader...");

                        try {

                            //SENDING RESTART MESSAGE
                            final ApduCommand restartCommand = new ApduCommand(true, (byte) 0x02, (byte) 0x31,
                                    (byte) 0x34, (byte) 0x31, (byte) 0x03, (byte) 0x00);

                            //SENDING COMMAND AND RECEPTION OF ACKNOWLEDGE
                            Byte sentResult = cardReader.sendMessage(restartCommand);

                            // Only a result of 6 is treated as the acknowledge. Null or any other
                            // value is logged, and the flow still goes on to logoff().
                            if (sentResult != null && sentResult.byteValue() == 6) {

                                //WAIT 5 SECONDS TO RECEIVE THE DATA
                                final ApduCommand restartResponse = cardReader.receiveMessage(5000L);

                                // The wait lasts up to 5000 ms. Only the presence of a response is
                                // checked, not its content.
                                if (restartResponse != null) {

                                    if (logger != null && logger.isLoggable(Level.ALL))
                                        logger.info("Restart response received.");

                                } else {

                                    if (logger != null && logger.isLoggable(Level.ALL))
                                        logger.severe("Restart response not received");
                                }

                            } else {

                                if (logger != null && logger.isLoggable(Level.ALL))
                                    logger.severe("Restart acknowledge not received");
                            }

                        } catch (Exception e) {

                            if (logger != null && logger.isLoggable(Level.ALL))
                                logger.severe(e.getMessage());

                            e.printStackTrace();
                        }

                        // Both values are read before logoff(), so the pause below is chosen from
                        // the type the reader had before the restart.
                        String oldCardType = cardType;

                        String oldName = cardReader.getName();

                        //DISCONNECT FROM THE CARD READER
                        logoff();

                        //PAUSE BEFORE FORCING RECONNECTION
                        try {

                            // The pause is 90 s for a 4.x reader without migration and 60 s in
                            // every other case. An interrupt ends the pause early, and the code
                            // goes straight on to reconnect.
                            if (oldCardType.startsWith("t4.")
                                    || oldCardType.startsWith("4.")) {

                                if (!spm20Migration) {

                                    Thread.sleep(90000L);

                                } else {

                                    Thread.sleep(60000L);
                                }

                            } else if (oldCardType.startsWith("t2.")
                                    || oldCardType.startsWith("2.")) {

                                Thread.sleep(60000L);

                            } else {

                                Thread.sleep(60000L);
                            }

                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }

                        // Without migration the reader is reconnected, and the login fails only if
                        // no terminal ID comes back. With migration, the Bluetooth bond is removed
                        // and the device forgotten. error is set so that the final branch reports
                        // SPM20_MIGRATION.
                        if (!spm20Migration) {

                            //RECONNECTING TO THE POSMATE
                            cardReaderConnected = connect(null, allowBluetooth);

                            //CHECKING THE STATE OF THE CONNECTION
                            if (!cardReaderConnected || terminalId == null || terminalId.isEmpty()) {

                                error = true;
                            }

                        } else {

                            if (logger != null && logger.isLoggable(Level.ALL))
                                logger.info("Previous card reader name: " + oldName);

                            if (bluetoothDevice != null) {

                                BluetoothConnector.removeBond(logger, bluetoothDevice);

                                bluetoothDevice = null;
                            }

                            pendingMessage = null;

                            error = true;
                        }
                    }

                } catch (Exception e) {

                    error = true;

                    if (logger != null && logger.isLoggable(Level.ALL))
                        logger.severe("Exception catched by Cardlane: " + e.getMessage());
                }

            } //END IF NEPWEB URLS ARE GIVEN

        } //END IF CARD READER IS CONNECTED

        //HANDLING ANY ERROR IN THE INITIALIZATION
        if (nepwebClient == null || error) {

            List<Integer> extendedResultList = new ArrayList<Integer>(1);

            // A migration reports only SPM20_MIGRATION and skips logoff(), which already ran
            // during the restart.
            if (spm20Migration) {

                extendedResultList.add(Integer.valueOf(ExtendedResult.SPM20_MIGRATION.getCode()));

            } else {

                // The same test as at the start decides which codes are reported. A failed reader
                // connection gives a pair of reader codes, or BLUETOOTH_DISABLED alone when that
                // flag is set; otherwise a pair of server codes is reported. An empty URL list
                // also ends here with the server codes, because the reader is connected but
                // nepwebClient stays null.
                if (!cardReaderConnected || terminalId == null || terminalId.isEmpty()) {

                    if (bluetoothDisabled) {

                        //ADDING EXTENDED RESULT BLUETOOTH_DISABLED
                        extendedResultList.add(Integer.valueOf(ExtendedResult.BLUETOOTH_DISABLED.getCode()));

                    } else {

                        //ADDING EXTENDED RESULT POSMATE_CONNECTION_ERROR
                        extendedResultList.add(Integer.valueOf(ExtendedResult.POSMATE_CONNECTION_ERROR.getCode()));
                        extendedResultList.add(Integer.valueOf(ExtendedResult.Sys_ConnectionError.getCode()));
                    }

                } else {

                    //ADDING EXTENDED RESULT NEPSA_CONNECTION_ERROR
                    extendedResultList.add(Integer.valueOf(ExtendedResult.NEPSA_CONNECTION_ERROR.getCode()));
                    extendedResultList.add(Integer.valueOf(ExtendedResult.Sys_NepsaConnectionError.getCode()));
                }

                logoff();
            }

            uiCallback.loginEnded(new LoginResponse(ResultEnumeration.ERROR.value, extendedResultList,
                    loginRequest.getToken(), null, null, -1, null, null, 0, null));

        } else if (nepwebClient.listener != null) {

            // Only an exact SUCCESS status marks the client as initialized. Any other status,
            // including null, is reported as ERROR, and the reader is logged off.
            String globalStatus = nepwebClient.listener.globalStatus;

            //PREPARING THE RESPONSE
            if (globalStatus != null && globalStatus.contentEquals(ResultEnumeration.SUCCESS.value)) {

                //MERCHANT ID AND TERMINAL ID CHECKED
                initialized = true;

                // A login without a user name reports an empty token.
                if (nepwebClient.listener.userLogin == null || nepwebClient.listener.userLogin.isEmpty()) {

                    nepwebClient.listener.userToken = "";
                }

            } else {

                globalStatus = ResultEnumeration.ERROR.value;

                if (nepwebClient.listener.extendedResultList != null
                        && !nepwebClient.listener.extendedResultList.isEmpty()) {

                    for (Integer e : nepwebClient.listener.extendedResultList) {

                        // One notice is posted for each MAC_ERROR entry in the list, with the
                        // field's single label as the only choice.
                        if (Integer.valueOf(ExtendedResult.MAC_ERROR.getCode()).equals(e)) {

                            uiCallback.postUIRequest(new UIRequest(ActionType.QUESTION,
                                    "L'authentification d'un message entre le serveur et le lecteur de carte a \u00e9chou\u00e9.",
                                    30000L, false, validateLabels, MessageCode.MAC_ERROR));

                        }
                    }
                }

                //UNREGISTERING THE CARD READER
                logoff();
            }

            List<Currency> currencyList = new ArrayList<Currency>();

            //PARSING CURRENCY LIST FROM STRING FORMAT
            try {

                String currencyText = nepwebClient.listener.currencyList;

                if (logger != null && logger.isLoggable(Level.ALL))
                    logger.info("Currency list: " + currencyText);

                if (currencyText != null && !currencyText.isEmpty()) {

                    // Each entry has the form "alpha:precision:numeric", and entries are separated
                    // by ";". For example, "EUR:2:978;USD:2:840" gives two currencies. An entry
                    // with fewer than three fields, or with a non-numeric field, throws. The
                    // entries parsed before it stay in the list and the rest are dropped, so
                    // "EUR:2:978;XX" yields only EUR.
                    for (String next : currencyText.split(";")) {

                        String[] line = next.split(":");
                        String alpha = line[0];
                        int precision = Integer.parseInt(line[1]);
                        int numeric = Integer.parseInt(line[2]);

                        currencyList.add(new Currency(alpha, precision, numeric));

                    }
                }

            } catch (Exception e) {

                if (logger != null && logger.isLoggable(Level.ALL))
                    logger.severe("An exception occurred when parsing the currency text list: " + e);

                e.printStackTrace();
            }

            //DEFAULT CURRENCY
            if (currencyList.isEmpty()) {

                // Reached when the text is null or empty, and also when the very first entry fails
                // to parse. The default is the euro with 2 decimals and ISO 4217 numeric code 978.
                currencyList.add(new Currency("EUR", 2, 978));

                if (logger != null && logger.isLoggable(Level.ALL))
                    logger.info("Set default EUR currency.");
            }

            //NOTIFYING UI
            uiCallback.loginEnded(new LoginResponse(globalStatus, nepwebClient.listener.extendedResultList,
                    nepwebClient.listener.userToken, nepwebClient.listener.userName, currencyList,
                    nepwebClient.listener.localTransactions, nepwebClient.listener.flagMap,
                    nepwebClient.listener.merchantName, 0, null));
        }
    }

}
