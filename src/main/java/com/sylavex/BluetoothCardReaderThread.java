/*
 * Opens and keeps a Bluetooth RFCOMM link to a card reader on the standard Serial Port Profile
 * UUID, and exposes it through open, send, receive, hasData, purgeInput and close. open runs
 * connectBluetooth on the caller's thread. It picks a bonded reader by label, by menu or, when
 * headless, the first one listed, or it offers pairing. It then starts this thread and polls every
 * 100 ms until run has connected the socket or has given up. run makes up to six socket attempts
 * and resets the adapter before the fourth, then waits while connected. The two threads share the
 * stream fields and the volatile connected and stopRequested flags. Read or write failures call
 * reconnect, which reruns open(null) unless the user aborted.
 */
package com.sylavex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Looper;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.ClientType;
import com.sylavex.common.client.model.ConnectedTerminal;
import com.sylavex.common.client.model.Connectivity;
import com.sylavex.common.client.model.MessageCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

public final class BluetoothCardReaderThread extends Thread implements NetworkInterface {

    /**
     * Keep-alive window in milliseconds: a frame whose first byte is 2, sent once
     * HexCodec.hasElapsed reports this long since the previous write, gets the filler header
     * prepended in send.
     */
    private static final int KEEP_ALIVE_INTERVAL = 60000;
    /**
     * Number of 0xFF bytes put in front of such a frame.
     */
    private static final int HEADER_LENGTH = 32;

    private static final String LOG_PREFIX = "[BT THREAD] ";
    /**
     * Standard Serial Port Profile service UUID, passed to createRfcommSocketToServiceRecord in
     * run.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Newest instance built; each constructor interrupts the previous one, and close clears this
     * only when called on that same instance.
     */
    private static BluetoothCardReaderThread activeInstance = null;

    // variables pour communiquer avec le card reader
    private OutputStream outputStream = null;
    /**
     * Set by run after a successful connect and set to null by closeConnections; send, receive,
     * hasData and purgeInput use these references, and send, receive and hasData test them to
     * decide when to reconnect.
     */
    private InputStream inputStream = null;
    private BluetoothSocket socket;
    private BluetoothServerSocket rfcomm;

    /**
     * Reader chosen by connectBluetooth or pairNewReader; connectBluetooth calls startThread only
     * once it is non-null and bonded, because run calls createRfcommSocketToServiceRecord on it.
     */
    private BluetoothDevice readerDevice = null;

    private boolean bluetoothDisabled = false;
    /**
     * Survives across open calls, so once a reader is chosen, later passes skip the menu and look
     * that name up directly; a BT terminal label replaces it.
     */
    private String selectedReaderName = null;

    /**
     * Written by run after too many failed tries and by receive; volatile because
     * connectBluetooth's wait loop polls it from another thread to stop waiting.
     */
    private volatile boolean stopRequested = false;
    /**
     * run tries to connect only while this is true; startThread sets it, and run clears it after
     * its sixth failed attempt, as does receive when the pending check trips.
     */
    private boolean connectRequested = false;
    /**
     * Blocks reconnect while true; set when the user picks the exit choice in a failure menu or
     * when receive stops a connection, and cleared by reset and startThread.
     */
    private boolean userAborted;

    /**
     * When true no question or menu is posted: the first listed reader is taken, and a disabled
     * adapter or an empty list makes connectBluetooth return false at once.
     */
    public static boolean headless = false;
    /**
     * When false, or when headless, finding no bonded reader ends connectBluetooth with false
     * instead of offering pairing.
     */
    public static boolean allowPairing = true;
    /**
     * Controls whether the Normal / QR code mode menu is shown before pairing; without it, or with
     * no answer, normal discovery is used.
     */
    private boolean qrCodeModeAllowed = true;
    // last keep alive sended date
    private long lastWriteTime = 0;

    // indicateur de connexion
    private volatile boolean connected = false;
    /**
     * True from each new connection until receive gets its first bytes; receive uses it with
     * lastGetPending to drop a connection that never answered.
     */
    private boolean lastAckPending = false;

    /**
     * Progress text set by run ("Essai n") and resetBluetoothAdapter ("RBT"); connectBluetooth's
     * wait loop posts it whenever it changes.
     */
    private String statusMessage = null;

    /**
     * Thread.start may only be called once per Thread. A running thread just picks up the reset
     * flags. Calling start on a thread that has already finished throws; that exception is
     * logged and the request is marked as stopped.
     */
    private void startThread() {
        BufferingLogger.instance.warning("initCardReaderClient() Start thread");
        try {
            userAborted = false;
            // A live run loop that is idling at connectRequested false sees these values on its
            // next 100 ms check and restarts at try 1.
            connectRequested = true;
            stopRequested = false;
            if (!this.isAlive()) {
                this.start();
            }
        } catch (Exception e) {
            BufferingLogger.instance.severe("initCardReaderClient() " + e);
            stopRequested = true;
        }
    }

    /**
     * Returns true only once run reports connected. Each pass shows the connection message, gets
     * the adapter, selects or pairs a reader, starts the thread and waits. On failure it asks the
     * user what to do, unless headless. Only the retry choice loops, with connectedTerminal
     * cleared so the remembered selectedReaderName is used. Every other path returns false.
     */
    private boolean connectBluetooth(ConnectedTerminal connectedTerminal) {
        while (true) {
            if (BufferingLogger.instance.isLoggable(Level.INFO))
                BufferingLogger.instance.info("Init Bluetooth connection...");

            UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "Connexion lecteur...", MessageCode.POSMATE_CONNECTION);
            SylavexLib.uiCallback.postUIRequest(uiRequest);

            BluetoothAdapter bluetoothAdapter = null;
            // If the first adapter lookup throws, the thread is given a Looper and the lookup is
            // tried once more; a null adapter after that ends the attempt with false.
            try {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            } catch (final Exception e) {
                if (BufferingLogger.instance.isLoggable(Level.SEVERE))
                    BufferingLogger.instance.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
                e.printStackTrace();
                Looper.prepare();
                try {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                } catch (final Exception e2) {
                    if (BufferingLogger.instance.isLoggable(Level.SEVERE))
                        BufferingLogger.instance.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
                    e2.printStackTrace();
                }
            }
            if (bluetoothAdapter == null) {
                return false;
            } else {
                // A disabled adapter is not turned on here: a one-choice question with a 30 s
                // timeout is posted when not headless, its answer is ignored, and the method
                // returns false.
                if (!bluetoothAdapter.isEnabled()) {
                    if (BufferingLogger.instance.isLoggable(Level.SEVERE))
                        BufferingLogger.instance.severe("Bluetooth not activated...");
                    bluetoothDisabled = true;

                    if (!headless) {
                        String[] responseChoices = {"VALIDER"};
                        SylavexLib.uiCallback.postUIRequest(new UIRequest(ActionType.QUESTION, "Bluetooth désactivé", 30 * 1000L, false, responseChoices, MessageCode.BT_DISCOVERY));
                    }

                    return false;
                } else {
                    if (BufferingLogger.instance.isLoggable(Level.INFO))
                        BufferingLogger.instance.info("Bluetooth activated.");

                    // On initialise le device
                    readerDevice = null;

                    // Récupération des périphériques appairés
                    List<String> cards = BluetoothConnector.listCardReaders(BufferingLogger.instance, bluetoothAdapter);
                    if (connectedTerminal != null && connectedTerminal.getConnectivity() == Connectivity.BT && connectedTerminal.getLabel() != null) {
                        selectedReaderName = connectedTerminal.getLabel();
                    }
                    // A menu is needed only with two or more bonded readers and no known name; for
                    // example with readers A and B and no label, non-headless code shows a
                    // two-entry menu with a 120 s timeout.
                    if (cards.size() > 1 && selectedReaderName == null) {
                        if (headless) {
                            selectedReaderName = cards.get(0);
                        } else {
                            // Copies the reader names into the array form the menu request takes.
                            String[] menueFromList = new String[cards.size()];
                            int k = 0;
                            for (String item : cards) {
                                menueFromList[k++] = item;
                            }
                            UIRequest menuRequest = new UIRequest(ActionType.MENU, "Choix du lecteur de carte :", 120000L, false, menueFromList, MessageCode.MULTIPLE_CARD_READERS);
                            // The returned answer is stored as the reader name and reused by later
                            // passes and later open calls.
                            selectedReaderName = SylavexLib.uiCallback.postUIRequest(menuRequest);

                        }
                        // With no answer readerDevice stays null, so the pass falls through to the
                        // failure menu.
                        if (selectedReaderName == null || selectedReaderName.isEmpty()) {
                            if (BufferingLogger.instance.isLoggable(Level.INFO))
                                BufferingLogger.instance.info("User did not select a bounded card reader.");

                        } else {
                            if (BufferingLogger.instance.isLoggable(Level.INFO))
                                BufferingLogger.instance.info("User selected " + selectedReaderName);
                            // On récupère le BluetoothDevice associé au nom
                            readerDevice = BluetoothConnector.findBondedDevice(BufferingLogger.instance, selectedReaderName);
                        }
                    } else

                    if (cards.size() > 0) {
                        // The lookup uses selectedReaderName as it stands, which is still null
                        // when exactly one reader is listed and none was chosen or labelled
                        // before.
                        if (cards.size() == 1 || selectedReaderName != null) {
                            // On récupère le BluetoothDevice associé au nom
                            readerDevice = BluetoothConnector.findBondedDevice(BufferingLogger.instance, selectedReaderName);
                        }
                    } else { // Aucun appareil trouvé
                        // No bonded reader: pairing is offered only when allowed and not headless;
                        // below KitKat nothing is asked and the pass goes on to the failure menu
                        // with readerDevice still null.
                        if (allowPairing && !headless) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                String[] menueFromList = new String[2];
                                int k = 0;
                                menueFromList[k++] = "NON";
                                menueFromList[k++] = "OUI";
                                UIRequest menuRequest = new UIRequest(ActionType.QUESTION, "Lancer une procédure d'association Bluetooth ?", 120000L, false, menueFromList, MessageCode.BT_DISCOVERY);
                                String result = SylavexLib.uiCallback.postUIRequest(menuRequest);
                                if (result == null || result.isEmpty()) {
                                    if (BufferingLogger.instance.isLoggable(Level.INFO))
                                        BufferingLogger.instance.info("User did not select the Bluetooth discovery.");

                                } else {
                                    // Only the answer matching "OUI" (case ignored) starts
                                    // pairing; "NON", null or empty skip to the failure handling
                                    // below.
                                    if (result.equalsIgnoreCase(menueFromList[1])) {
                                        if (BufferingLogger.instance.isLoggable(Level.INFO))
                                            BufferingLogger.instance.info("User selected the Bluetooth discovery");
                                        // scan QR code
                                        boolean discoveryModeQRCode = false;
                                        // Mode defaults to normal discovery; it switches to QR
                                        // code only when that entry is picked.
                                        if (qrCodeModeAllowed) {
                                            menueFromList = new String[2];
                                            k = 0;
                                            menueFromList[k++] = "Normal";
                                            menueFromList[k++] = "QR code";
                                            UIRequest request = new UIRequest(ActionType.MENU, "Mode d'association Bluetooth :", 120000L, false, menueFromList, MessageCode.BT_DISCOVERY_MODE);
                                            result = SylavexLib.uiCallback.postUIRequest(request);
                                            if (result == null || result.isEmpty()) {
                                                if (BufferingLogger.instance.isLoggable(Level.INFO))
                                                    BufferingLogger.instance.info("User did not select the Bluetooth discovery mode.");

                                            } else {
                                                if (result.equalsIgnoreCase(menueFromList[0])) {
                                                    if (BufferingLogger.instance.isLoggable(Level.INFO))
                                                        BufferingLogger.instance.info("User selected the Bluetooth discovery mode : normal");
                                                }
                                                if (result.equalsIgnoreCase(menueFromList[1])) {
                                                    if (BufferingLogger.instance.isLoggable(Level.INFO))
                                                        BufferingLogger.instance.info("User selected the Bluetooth discovery mode : QR code");
                                                    discoveryModeQRCode = true;
                                                }
                                            }
                                        }
                                        // Sets readerDevice to the discovered device or to null,
                                        // and may set userAborted if the user exits its own
                                        // failure menu.
                                        pairNewReader(discoveryModeQRCode);
                                    } else {
                                        if (BufferingLogger.instance.isLoggable(Level.INFO))
                                            BufferingLogger.instance.info("User did not select the Bluetooth discovery.");
                                    }
                                }
                            }
                        } else {
                            return false;
                        }
                    }
                    // A device that exists but is not bonded is treated like no device and leads
                    // to the failure menu.
                    if (readerDevice != null && (readerDevice.getBondState() == BluetoothDevice.BOND_BONDED)) {
                        uiRequest = new UIRequest(ActionType.MESSAGE, "Connexion lecteur...", MessageCode.POSMATE_CONNECTION);
                        SylavexLib.uiCallback.postUIRequest(uiRequest);
                        // Starts run, or wakes a run that is already alive, with fresh flags; run
                        // reads readerDevice as set above.
                        this.startThread();
                        String previousStatusMessage = "";
                        // No timeout of its own: it ends when run sets connected or stopRequested.
                        // With a reader that stays off, that is after six attempts about 1 s apart
                        // plus two 5 s adapter waits before the fourth.
                        while (!connected && !stopRequested) {
                            HexCodec.sleep(100);
                            // Posts only when the text changes, ignoring case, so "Essai 1",
                            // "Essai 2", "RBT", "Essai 4" and so on each appear once.
                            if (statusMessage != null && !previousStatusMessage.equalsIgnoreCase(statusMessage)) {
                                previousStatusMessage = statusMessage;
                                uiRequest = new UIRequest(ActionType.MESSAGE, "Connexion lecteur... " + previousStatusMessage, MessageCode.POSMATE_CONNECTION);
                                SylavexLib.uiCallback.postUIRequest(uiRequest);
                            }
                        }
                        if (connected) {
                            return true;
                        }
                    }
                    // In headless mode a failed pass returns false without a menu; otherwise the
                    // third choice, pairing a new reader, is offered only on KitKat or later with
                    // pairing allowed.
                    if (!headless) {
                        String[] menueFromList = {"Essayer de nouveau", "Sortir", "Associer un nouveau lecteur"};
                        String[] menueFromList2 = {"Essayer de nouveau", "Sortir"};
                        UIRequest menu;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && allowPairing) {
                            menu = new UIRequest(ActionType.MENU, "La connexion Bluetooth a échouée, que désirez vous faire ?", 120000L, false, menueFromList, MessageCode.BT_ERROR_DIALOG);
                        } else {
                            menu = new UIRequest(ActionType.MENU, "La connexion Bluetooth a échouée, que désirez vous faire ?", 120000L, false, menueFromList2, MessageCode.BT_ERROR_DIALOG);
                        }
                        String rep = SylavexLib.uiCallback.postUIRequest(menu);
                        if (rep == null || rep.isEmpty()) {
                            if (BufferingLogger.instance.isLoggable(Level.INFO))
                                BufferingLogger.instance.info("No answer from the user!");
                        } else {
                            // The pairing choice can only match when the three-entry menu was
                            // shown, since the two-entry menu lacks that text.
                            if (rep.equalsIgnoreCase(menueFromList[2])) {
                                if (BufferingLogger.instance.isLoggable(Level.INFO))
                                    BufferingLogger.instance.info("User selected the Bluetooth discovery of a new device");
                                boolean discoveryModeQRCode = false;
                                if (qrCodeModeAllowed) {
                                    menueFromList2 = new String[2];
                                    int k = 0;
                                    menueFromList2[k++] = "Normal";
                                    menueFromList2[k++] = "QR code";
                                    UIRequest request = new UIRequest(ActionType.MENU, "Mode d'association Bluetooth :", 120000L, false, menueFromList2, MessageCode.BT_DISCOVERY_MODE);
                                    String result = SylavexLib.uiCallback.postUIRequest(request);
                                    if (result == null || result.isEmpty()) {
                                        if (BufferingLogger.instance.isLoggable(Level.INFO))
                                            BufferingLogger.instance.info("User did not select the Bluetooth discovery mode.");

                                    } else {
                                        if (result.equalsIgnoreCase(menueFromList2[0])) {
                                            if (BufferingLogger.instance.isLoggable(Level.INFO))
                                                BufferingLogger.instance.info("User selected the Bluetooth discovery mode : normal");
                                        }
                                        if (result.equalsIgnoreCase(menueFromList2[1])) {
                                            if (BufferingLogger.instance.isLoggable(Level.INFO))
                                                BufferingLogger.instance.info("User selected the Bluetooth discovery mode : QR code");
                                            discoveryModeQRCode = true;
                                        }
                                    }
                                }
                                // Same pairing and wait as above, but a failure here does not loop
                                // back and ends with false.
                                pairNewReader(discoveryModeQRCode);
                                if (readerDevice != null && (readerDevice.getBondState() == BluetoothDevice.BOND_BONDED)) {
                                    UIRequest uiRequest2 = new UIRequest(ActionType.MESSAGE, "Connexion lecteur...", MessageCode.POSMATE_CONNECTION);
                                    SylavexLib.uiCallback.postUIRequest(uiRequest2);
                                    this.startThread();
                                    String previousStatusMessage = "";
                                    while (!connected && !stopRequested) {
                                        HexCodec.sleep(100);
                                        if (statusMessage != null && !previousStatusMessage.equalsIgnoreCase(statusMessage)) {
                                            previousStatusMessage = statusMessage;
                                            // Unlike the first wait loop, this one posts the
                                            // status text after a dash.
                                            UIRequest uiRequest3 = new UIRequest(ActionType.MESSAGE, "Connexion lecteur - " + previousStatusMessage, MessageCode.POSMATE_CONNECTION);
                                            SylavexLib.uiCallback.postUIRequest(uiRequest3);
                                        }
                                    }
                                    // Si on est connecté
                                    if (connected) {
                                        return true;
                                    }
                                }

                            } else {
                                if (rep.equalsIgnoreCase(menueFromList[0])) {
                                    if (BufferingLogger.instance.isLoggable(Level.INFO))
                                        BufferingLogger.instance.info("User selected the retry");
                                    // reconnexion sur la dernière carte
                                    connectedTerminal = null;
                                    continue;
                                }
                                if (BufferingLogger.instance.isLoggable(Level.INFO))
                                    BufferingLogger.instance.info("User choosen to abort!");
                                // Any other answer, the exit choice included, marks the user as
                                // aborted so reconnect stops reopening the link until reset or
                                // startThread clears it.
                                userAborted = true;
                            }
                        }
                    }
                    // Reached on headless failure, on a missing answer and on every path that did
                    // not connect.
                    return false;
                }
            }
        }
    }


    /**
     * Puts the discovered device in readerDevice, or null. In QR mode it takes an address typed or
     * scanned by the user; otherwise discovery runs with no address. After a fixed wait it checks
     * the bond. On failure the user can retry, which asks the mode again and calls this method
     * recursively, once more for each retry. The exit choice sets userAborted.
     */
    private void pairNewReader(boolean discoveryModeQRCode) {
        if (discoveryModeQRCode) {
            UIRequest qrRequest = new UIRequest(ActionType.MESSAGE, "Association Bluetooth en cours...\nScanner le QR code du terminal.", MessageCode.BT_PAIRING_QR_CODE_MODE);
            SylavexLib.uiCallback.postUIRequest(qrRequest);
            String macAddress = null;
            // scan QR code
            String[] options = {"VALIDER"};
            // Key entry with one choice and a 60 s timeout; its answer is either the bare address
            // or the choice text, a semicolon and the address.
            UIRequest request = new UIRequest(ActionType.KEYS_ENTRY, "Saisi de la MAC adress du lecteur :", 60 * 1000L, false, options, MessageCode.BT_DISCOVERY_QR_CODE_ENTRY);
            String result = SylavexLib.uiCallback.postUIRequest(request);
            if (result == null || result.isEmpty()) {
                if (BufferingLogger.instance.isLoggable(Level.INFO))
                    BufferingLogger.instance.info("MAC address key entry: is null or empty");
            } else {
                if (BufferingLogger.instance.isLoggable(Level.INFO))
                    BufferingLogger.instance.info("MAC address key entry: " + result);
                macAddress = result;
                // For "valider;X" the first field matches "VALIDER" ignoring case, so X is used;
                // if the first field differs, or there is no semicolon, the whole answer is used
                // as the address.
                String[] data = result.split(";");
                if (data.length > 1) {
                    if (data[0].equalsIgnoreCase(options[0])) {
                        macAddress = data[1];
                    }
                }
            }
            // With no usable address no discovery runs, readerDevice keeps its earlier value, and
            // the bond check below decides the outcome.
            if (macAddress != null && !macAddress.isEmpty()) {
                readerDevice = new BluetoothConnector().discoverDevice(BufferingLogger.instance, SylavexLib.context, macAddress);
            }
        } else {
            UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "Association Bluetooth en cours...\nMettre le lecteur en mode découverte.", MessageCode.BT_PAIRING);
            SylavexLib.uiCallback.postUIRequest(uiRequest);
            // Null address asks discoverDevice for normal discovery, after the user was told to
            // put the reader in discovery mode.
            readerDevice = new BluetoothConnector().discoverDevice(BufferingLogger.instance, SylavexLib.context, null);
        }
        // Waits 7 s whatever discovery returned before reading the bond state.
        HexCodec.sleep(7000);
        // A device that was found but has not finished bonding counts as a failure here.
        if (readerDevice == null || readerDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            String[] pairingErrorChoises = {"Essayer de nouveau", "Sortir"};
            UIRequest menu = new UIRequest(ActionType.MENU, "L'association Bluetooth a échouée, que désirez vous faire ?", 120000L, false, pairingErrorChoises, MessageCode.BT_PAIRING_ERROR_DIALOG);
            String rep = SylavexLib.uiCallback.postUIRequest(menu);
            if (rep == null || rep.isEmpty()) {
                if (BufferingLogger.instance.isLoggable(Level.INFO))
                    BufferingLogger.instance.info("No user choice!");
            } else {
                // Retry keeps the previous mode when the mode menu is skipped or left unanswered.
                if (rep.equalsIgnoreCase(pairingErrorChoises[0])) {
                    if (BufferingLogger.instance.isLoggable(Level.INFO))
                        BufferingLogger.instance.info("User selected the retry.");
                    if (qrCodeModeAllowed) {
                        String[] menueFromList = new String[2];
                        int k = 0;
                        menueFromList[k++] = "Normal";
                        menueFromList[k++] = "QR code";
                        UIRequest request = new UIRequest(ActionType.MENU, "Mode d'association Bluetooth :", 120000L, false, menueFromList, MessageCode.BT_DISCOVERY_MODE);
                        rep = SylavexLib.uiCallback.postUIRequest(request);
                        if (rep == null || rep.isEmpty()) {
                            if (BufferingLogger.instance.isLoggable(Level.INFO))
                                BufferingLogger.instance.info("User did not select the Bluetooth discovery mode.");

                        } else {
                            if (rep.equalsIgnoreCase(menueFromList[0])) {
                                if (BufferingLogger.instance.isLoggable(Level.INFO))
                                    BufferingLogger.instance.info("User selected the Bluetooth discovery mode : normal");
                                discoveryModeQRCode = false;
                            }
                            if (rep.equalsIgnoreCase(menueFromList[1])) {
                                if (BufferingLogger.instance.isLoggable(Level.INFO))
                                    BufferingLogger.instance.info("User selected the Bluetooth discovery mode : QR code");
                                discoveryModeQRCode = true;
                            }
                        }
                    }
                    // The recursive call replaces readerDevice with its own result.
                    pairNewReader(discoveryModeQRCode);
                } else {
                    if (BufferingLogger.instance.isLoggable(Level.INFO))
                        BufferingLogger.instance.info("User selected to Abort!");
                    // Set so connectBluetooth's caller paths and reconnect stop trying after the
                    // user leaves pairing.
                    userAborted = true;
                }
            }
        }
    }

    /**
     * Interrupting the previous instance makes its run loop leave on the next sleep or interrupt
     * check, close its streams and end; this one becomes the active instance without being
     * started.
     */
    public BluetoothCardReaderThread() {
        super();
        if (activeInstance != null) {
            // On ferme le thread précédent
            activeInstance.interrupt();
        }
        activeInstance = this;
    }

    private int reconnect() {
        int result = -1;
        // Returns -1 without trying once the user has aborted. Passing null to open means the
        // last selected reader is reused.
        if (!userAborted) {
            // open(null) closes the streams first and then runs the whole connectBluetooth flow on
            // the caller's thread, prompts included; it gives 1 when connected and -1 otherwise.
            result = this.open(null);
        }
        return result;
    }

    @Override
    public final int open(String destination) {
        ConnectedTerminal t = null;
        int result = -1;
        this.closeConnections();
        if (destination != null) {
            if (destination.startsWith("BT://")) {
                t = new ConnectedTerminal(Connectivity.BT, ClientType.ALLPOS, destination.replace("BT://", ""));
            }
        }
        if (this.connectBluetooth(t)) {
            result = 1;
        }
        return result;
    }

    @Override
    public final boolean hasData(final int timeoutMs) {
        final long startTime = System.currentTimeMillis();
        boolean result = false;
        try {
            if (inputStream.available() > 0) {
                return true;
            }
        } catch (final Exception e) {
            if (inputStream == null) {
                this.reconnect();
                if (inputStream == null) {
                    BufferingLogger.instance.severe("wait() No input stream!");

                    HexCodec.sleep(1000);
                }
            } else {
                BufferingLogger.instance.severe("wait() available error..." + e);

            }
        }
        return result;
    }

    @Override
    public final int close() {
        int result = 1;
        if (this == activeInstance) {
            activeInstance = null;
        } else {
            BufferingLogger.instance.severe("close() not the good one");

        }
        this.closeConnections();
        try {
            this.interrupt();
        } catch (final Exception e) {
            BufferingLogger.instance.severe("close() " + e);

        }
        return result;
    }

    @Override
    public final int receive(final byte[] data, final int offset, final int length, final int timeout, boolean lastGetPending) {
        int resultLength = 0;
        if (socket == null) {
            BufferingLogger.instance.severe("recv() socket closed");
            this.reconnect();
            if (socket == null) {
                return -1;
            }
        }
        final long startTime = System.currentTimeMillis();
        do {
            try {
                // Reads only once bytes are available, so the read returns what is buffered, at
                // most length bytes; it may still return -1 at end of stream, which is handled as
                // an error below.
                if (inputStream.available() > 0) {
                    resultLength = inputStream.read(data, offset, length);
                } else {
                    resultLength = 0;
                    // For timeouts of 10 ms or less the loop spins without sleeping.
                    if (timeout > 10) {
                        HexCodec.sleep(1);
                    }
                }
            } catch (final SocketTimeoutException e) {
                BufferingLogger.instance.severe("recv() Read timeout" + e);
                return 0;
            } catch (final Exception e) {
                BufferingLogger.instance.severe("recv() Read error..." + e);
                this.closeConnections();
                return -1;
            }
        } while (resultLength == 0 && !HexCodec.hasElapsed(startTime, timeout));

        // Traces
        if (resultLength > 0) {
            // First data on this connection, so the pending check below no longer applies to it.
            lastAckPending = false;
            if (BufferingLogger.instance.isLoggable(Level.FINE)) {
                BufferingLogger.instance.fine(HexCodec.dump(0, data, offset, resultLength));
            } else {
                if (BufferingLogger.instance.isLoggable(Level.INFO))
                    BufferingLogger.instance.info("recv() bytes received :" + resultLength);
            }
        } else if (resultLength == 0) {
            BufferingLogger.instance.info("recv() nothing...");
            // Nothing came back, the caller flags a pending final exchange, and the link has not
            // delivered a byte since it was opened: the link is closed, reconnect is blocked, and
            // run stops reconnecting. 0 is still returned.
            if (lastGetPending && lastAckPending) {
                BufferingLogger.instance.warning("recv() Last Ack receive try on new connection");
                userAborted = true;
                closeConnections();
                stopRequested = true;
                connectRequested = false;
            }
        } else {
            BufferingLogger.instance.severe("recv() error :" + resultLength);
            this.closeConnections();
        }
        return resultLength;
    }

    @Override
    public final int purgeInput() {
        try {
            int nbTrashed = 0;
            while (inputStream.available() > 0) {
                inputStream.read();
                nbTrashed++;
            }
            if (nbTrashed > 0) {
                BufferingLogger.instance.severe("trash() nb trashed :" + nbTrashed);
            }
        } catch (final Exception e) {
            BufferingLogger.instance.severe("trash() " + e);
            return -1;
        }
        return 0;

    }

    @Override
    public final int send(byte[] dataToWrite, int length) {
        if (outputStream == null) {
            BufferingLogger.instance.severe("send() socket closed");
            this.reconnect();
        } else if (purgeInput() < 0) {
            this.reconnect();
        }
        if (outputStream == null) {
            return -1;
        } else {
            byte[] effectiveData = dataToWrite;
            int l = length;


            long currentTimeMillis = System.currentTimeMillis();
            // Example: a 10-byte frame starting with 2, sent once the keep-alive window has
            // passed, goes out as 42 bytes: 32 0xFF bytes, then the 10 frame bytes.
            if (dataToWrite[0] == 2 && HexCodec.hasElapsed(this.lastWriteTime, KEEP_ALIVE_INTERVAL)) {
                effectiveData = new byte[length + HEADER_LENGTH];
                System.arraycopy(dataToWrite, 0, effectiveData, HEADER_LENGTH, length);
                for (int k = 0; k < HEADER_LENGTH; k++) {
                    effectiveData[k] = (byte) 0xff;
                }
                l = effectiveData.length;
            }
            // Updated before the write is attempted, so a failed write still restarts the
            // keep-alive window.
            this.lastWriteTime = currentTimeMillis;
            try {
                outputStream.write(effectiveData, 0, l);
            } catch (IOException e) {
                BufferingLogger.instance.severe("send() Write error..." + e);
                // One retry with the same bytes after reconnecting; a second failure closes the
                // link and gives -1.
                if (reconnect() < 0) {
                    return -1;
                }
                try {
                    outputStream.write(effectiveData, 0, l);
                } catch (final IOException e2) {
                    BufferingLogger.instance.severe("send() Second Write error..." + e2);
                    closeConnections();
                    return -1;
                }
            }
            if (BufferingLogger.instance.isLoggable(Level.FINE)) {
                BufferingLogger.instance.fine(HexCodec.dump(1, effectiveData, 0, l));
            } else {
                if (BufferingLogger.instance.isLoggable(Level.INFO))
                    BufferingLogger.instance.info("send() bytes sent :" + l);
            }
            return length;
        }
    }

    @Override
    public final void reset() {
        if (BufferingLogger.instance.isLoggable(Level.INFO))
            BufferingLogger.instance.info("reset()");
        this.userAborted = false;
    }


    private static boolean unusedFlag;

    // fonction de fermeture des connexions
    private synchronized void closeConnections() {
        if (BufferingLogger.instance.isLoggable(Level.INFO)) {
            BufferingLogger.instance.info(LOG_PREFIX + "Closing Connections...");
        }
        connected = false;

        // fermeture du inputstream
        try {
            if (inputStream != null) {
                if (BufferingLogger.instance.isLoggable(Level.INFO))
                    BufferingLogger.instance.info(LOG_PREFIX + "Closing InputStream...");
                inputStream.close();
                inputStream = null;
            }
        } catch (final IOException e) {
            if (BufferingLogger.instance.isLoggable(Level.INFO))
                BufferingLogger.instance.info(LOG_PREFIX + "Unable to close InputStream " + e.getMessage());
        }
        // fermeture du outputstream
        try {
            if (outputStream != null) {
                if (BufferingLogger.instance.isLoggable(Level.INFO))
                    BufferingLogger.instance.info(LOG_PREFIX + "Closing OutputStream...");
                outputStream.close();
                outputStream = null;
            }
        } catch (final IOException e) {
            if (BufferingLogger.instance.isLoggable(Level.INFO))
                BufferingLogger.instance.info(LOG_PREFIX + "Unable to close OutputStream " + e.getMessage());
        }

        // fermeture du socket
        try {
            if (this.socket != null) {
                if (BufferingLogger.instance.isLoggable(Level.INFO))
                    BufferingLogger.instance.info(LOG_PREFIX + "Closing socket...");
                this.socket.close();
                this.socket = null;
            }
        } catch (final IOException e) {
            if (BufferingLogger.instance.isLoggable(Level.INFO))
                BufferingLogger.instance.info(LOG_PREFIX + "Unable to close socket " + e.getMessage());
        }
    }

    // fonction principale
    @Override
    public final void run() {
        if (BufferingLogger.instance.isLoggable(Level.INFO))
            BufferingLogger.instance.info(LOG_PREFIX + "**************** RUN START ***********************");
        connected = false;
        this.stopRequested = false;
        this.connectRequested = true;
        int nConnectTry = 0;
        try {
            while (!this.isInterrupted()) {
                // Idle state: the counter goes back to 0 so the next request starts again at try
                // 1.
                if (!this.connectRequested) {
                    Thread.sleep(100);
                    nConnectTry = 0;
                    continue;
                } else {
                    nConnectTry++;
                    // Socket connection
                    if (BufferingLogger.instance.isLoggable(Level.INFO)) {
                        BufferingLogger.instance.info(LOG_PREFIX + "Creating socket on UUID = " + SPP_UUID);
                        if (readerDevice != null) {
                            BufferingLogger.instance.info(LOG_PREFIX + "Device name = " + readerDevice.getName());
                        }
                    }
                    try {
                        // Try 4 first resets the adapter, about 10 s, and still attempts a
                        // connection; try 7 gives up, so at most six socket attempts are made per
                        // request.
                        if (nConnectTry == 4) {
                            resetBluetoothAdapter();
                        } else if (nConnectTry > 6) {
                            if (BufferingLogger.instance.isLoggable(Level.INFO)) {
                                BufferingLogger.instance.info(LOG_PREFIX + "The card reader is paired but it is probably off. Stop trying to connect.");
                            }
                            closeConnections();
                            // These flags end connectBluetooth's wait loop with false and park
                            // this loop until startThread asks again.
                            stopRequested = true;
                            connectRequested = false;
                            continue;
                        }

                        statusMessage = new StringBuilder().append("Essai ").append(Integer.toString(nConnectTry)).toString();

                        if (BufferingLogger.instance.isLoggable(Level.INFO)) {
                            BufferingLogger.instance.info(LOG_PREFIX + "Try standard connection method...");
                        }
                        // Any exception here, a null readerDevice included, lands in the catch
                        // below and counts as a failed try.
                        socket = readerDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                        if (socket == null) {
                            throw new IOException("Error during socket initialization.");
                        }
                        // Blocks until the reader accepts or the connection fails with an
                        // exception.
                        socket.connect();

                        if (BufferingLogger.instance.isLoggable(Level.INFO)) {
                            BufferingLogger.instance.info(LOG_PREFIX + "Connection established in active mode");
                        }
                        // Recuperation des streams utiles à la communication
                        if (BufferingLogger.instance.isLoggable(Level.INFO)) {
                            BufferingLogger.instance.info(LOG_PREFIX + "Getting streams...");
                        }
                        outputStream = socket.getOutputStream();
                        inputStream = socket.getInputStream();

                        // Si tout s'est bien passé on enregistre l'état du thread en connecté
                        connected = true;
                        // Marks the fresh link as not yet answered, for the pending check in
                        // receive.
                        lastAckPending = true;
                        nConnectTry = 0;

                    } catch (final Exception e) {
                        if (BufferingLogger.instance.isLoggable(Level.SEVERE))
                            BufferingLogger.instance.severe(LOG_PREFIX + "Can't open socket connection : " + e.getMessage());
                        // Clears any half-open socket before sleeping 1 s and counting the next
                        // try.
                        closeConnections();
                        Thread.sleep(1000);

                        continue;
                    }
                }
                // Leaves this loop when another thread closes the link; run then goes back to
                // connecting as long as connectRequested is still true.
                while (!isInterrupted() && connected) {
                    Thread.sleep(100);
                }
            }
        } catch (final Exception e) {
            if (BufferingLogger.instance.isLoggable(Level.SEVERE))
                BufferingLogger.instance.severe(LOG_PREFIX + ">> Exception " + e);
        }
        closeConnections();
        if (BufferingLogger.instance.isLoggable(Level.INFO))
            BufferingLogger.instance.info(LOG_PREFIX + "**************** RUN END ***********************");
    }

    /**
     * Switches the default adapter off and on again, waiting 5 s after each step. It uses the same
     * one-retry lookup as connectBluetooth and does nothing when no adapter is found.
     */
    private void resetBluetoothAdapter() {
        BluetoothAdapter bluetoothAdapter = null;
        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (final Exception e) {
            if (BufferingLogger.instance.isLoggable(Level.SEVERE))
                BufferingLogger.instance.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
            e.printStackTrace();
            Looper.prepare();
            try {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            } catch (final Exception e2) {
                if (BufferingLogger.instance.isLoggable(Level.SEVERE))
                    BufferingLogger.instance.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
                e2.printStackTrace();
            }
        }
        if (bluetoothAdapter != null) {
            // Shown by connectBluetooth's wait loop as progress text while the adapter restarts.
            statusMessage = "RBT";
            if (BufferingLogger.instance.isLoggable(Level.INFO))
                BufferingLogger.instance.info(LOG_PREFIX + "TURNING OFF Bluetooth adapter....");
            bluetoothAdapter.disable();
            HexCodec.sleep(5000);
            if (BufferingLogger.instance.isLoggable(Level.INFO))
                BufferingLogger.instance.info(LOG_PREFIX + "TURNING ON Bluetooth adapter....");
            bluetoothAdapter.enable();
            HexCodec.sleep(5000);
        }
    }
}
