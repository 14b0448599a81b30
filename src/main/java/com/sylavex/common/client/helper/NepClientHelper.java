/*
 * Finds terminals reachable by USB, by Bluetooth or through manually saved IP entries, and returns
 * them as ConnectedTerminal objects; getConnectedTerminalList merges the three sources. Saved IP
 * entries live in the private SharedPreferences file ipPrefs as two semicolon-joined strings,
 * whose positions pair each address with its label. USB discovery keeps the found device, a
 * permission receiver and its PendingIntent in static fields. It registers the receiver before
 * asking for permission and, for some devices, starts a UsbClient thread to read a serial number
 * after a status request. Permission waits, polling and sleeps make discovery block the calling
 * thread.
 */
package com.sylavex.common.client.helper;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Looper;

import com.sylavex.AbstractMessageThread;
import com.sylavex.BufferingLogger;
import com.sylavex.BluetoothConnector;
import com.sylavex.FrameBuilder;
import com.sylavex.TerminalFrameParser;
import com.sylavex.UsbClient;
import com.sylavex.UsbPermissionReceiver;
import com.sylavex.UsbTerminalDevice;
import com.sylavex.ApduCommand;
import com.sylavex.common.client.model.ClientType;
import com.sylavex.common.client.model.ConnectedTerminal;
import com.sylavex.common.client.model.Connectivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NepClientHelper {

    /**
     * One shared logger instance, also handed to BluetoothConnector, UsbTerminalDevice and
     * UsbClient, and returned by getLogger.
     */
    private static final Logger LOGGER = BufferingLogger.instance;

    /**
     * Overwritten by findUsbTerminal on every call; holds the last device found, or null.
     */
    private static UsbDevice usbDevice;
    /**
     * Replaced by each registerUsbPermissionReceiver call and unregistered inside
     * requestUsbPermission; it is also the monitor that requestUsbPermission waits on.
     */
    private static BroadcastReceiver usbPermissionReceiver;
    private static PendingIntent permissionIntent;

    private static String IP_PREFS_NAME = "ipPrefs";
    /**
     * The two keys hold parallel lists: the n-th address in ipValues belongs to the n-th label in
     * ipLabels.
     */
    private static  String IP_VALUES_KEY = "ipValues";
    private static  String IP_LABELS_KEY = "ipLabels";

    /**
     * Return a list of manual configured ip
     *
     * @return
     */
    public static List<ConnectedTerminal> getIpTerminalList(Context context) {
        // Both strings must exist and split into the same number of parts, otherwise null is
        // returned; values "a;b" with labels "x" give counts 2 and 1, so nothing is returned.
        final String ipValues = readIpPreference(context, IP_VALUES_KEY, null);
        final String ipLabels = readIpPreference(context, IP_LABELS_KEY, null);
        if (ipValues == null || ipLabels == null) {
            return null;
        }
        List<ConnectedTerminal> ipTerminalList = null;
        // String.split drops trailing empty parts, so "a;b;" counts as two entries, while an inner
        // gap as in "a;;c" stays as an empty entry that the loop skips.
        final String[] ipValueArray = ipValues.split(";");
        final String[] ipLabelArray = ipLabels.split(";");
        if (ipValueArray.length != ipLabelArray.length) {
            return null;
        }
        for (int ctx = 0; ctx < ipValueArray.length; ++ctx) {
            // Skipping keeps the remaining pairs aligned by index: values "a;;c" with labels
            // "x;y;z" yield a/x and c/z.
            if (ipValueArray[ctx] == null || ipLabelArray[ctx] == null
                    || ipValueArray[ctx].isEmpty() || ipLabelArray[ctx].isEmpty()) {
                continue;
            }
            ConnectedTerminal ipTerminal = new ConnectedTerminal(Connectivity.IP, ClientType.ALLPOS,
                    ipLabelArray[ctx], ipValueArray[ctx]);
            // The list is created on the first valid pair, so if every pair is skipped the method
            // returns null rather than an empty list.
            if (ipTerminalList == null) {
                ipTerminalList = new ArrayList<ConnectedTerminal>(ipValueArray.length);
            }
            ipTerminalList.add(ipTerminal);
        }
        return ipTerminalList;
    }

    /**
     * Set a list of manual configured ip
     *
     * @param ipTerminalList
     */
    public static void setIpTerminalList(Context context, List<ConnectedTerminal> ipTerminalList) {
        // Only entries with a non-empty address and label are joined, which keeps both strings at
        // the same count; because ';' is the separator, a value containing it is read back as
        // extra parts, and with unequal counts getIpTerminalList returns null.
        String ipValues = null;
        String ipLabels = null;
        if (ipTerminalList != null) {
            for (ConnectedTerminal ipTerminal : ipTerminalList) {
                if (ipTerminal.getIp() == null || ipTerminal.getLabel() == null
                        || ipTerminal.getIp().isEmpty() || ipTerminal.getLabel().isEmpty()) {
                    continue;
                }
                if (ipValues != null) {
                    ipValues += ";" + ipTerminal.getIp();
                    ipLabels += ";" + ipTerminal.getLabel();
                } else {
                    ipValues = ipTerminal.getIp();
                    ipLabels = ipTerminal.getLabel();
                }
            }
        }
        // A null list, an empty list or one with no valid entry writes nothing, so previously
        // saved entries stay as they are.
        if (ipValues == null || ipLabels == null) {
            return;
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate getIpTerminalList already sees the new values.
        writeIpPreference(context, IP_VALUES_KEY, ipValues);
        writeIpPreference(context, IP_LABELS_KEY, ipLabels);
    }



    private static String readIpPreference(Context context, String key, String defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(IP_PREFS_NAME, Context.MODE_PRIVATE);
        String valueFromPref = sharedPreferences.getString(key, null);
        return valueFromPref;
    }

    private static void writeIpPreference(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(IP_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns the list of all connected terminal amongst the three connectivity (USB, BT and IP)
     *
     * @param context
     * @return
     */
    public static List<ConnectedTerminal> getConnectedTerminalList(Context context) {
        // The result is never null: it lists the USB terminal first (at most one), then Bluetooth
        // terminals, then saved IP entries, and it is empty when none are found.
        List<ConnectedTerminal> connectedTerminalList = new ArrayList<ConnectedTerminal>();

        //Check for USB devices
        ConnectedTerminal usbTerminal = null;
        if ((usbTerminal = findUsbTerminal(context)) != null) {
            connectedTerminalList.add(usbTerminal);
        }
        List<ConnectedTerminal> bluetoothTerminalList;
        if ((bluetoothTerminalList = listBluetoothTerminals()) != null) {
            for (final ConnectedTerminal bluetoothTerminal : bluetoothTerminalList) {
                connectedTerminalList.add(bluetoothTerminal);
            }
        }
        List<ConnectedTerminal> ipTerminalList;
        if ((ipTerminalList = getIpTerminalList(context)) != null) {
            for (final ConnectedTerminal ipTerminal : ipTerminalList) {
                connectedTerminalList.add(ipTerminal);
            }
        }
        return connectedTerminalList;
    }

    /**
     * Returns null, not an empty list, when the adapter is missing or disabled, when no reader
     * label comes back, or when any exception occurs.
     */
    private static List<ConnectedTerminal> listBluetoothTerminals() {
        List<ConnectedTerminal> bluetoothTerminalList = null;
        if (LOGGER != null && LOGGER.isLoggable(Level.ALL)) {
            LOGGER.info("Get bounded Bluetooth device list...");
        }
        try {
            BluetoothAdapter bluetoothAdapter = null;
            try {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            } catch (Exception e) {
                if (LOGGER != null && LOGGER.isLoggable(Level.ALL)) {
                    LOGGER.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
                }
                e.printStackTrace();
                // The second attempt runs after giving this thread a Looper; if the thread already
                // has one, prepare throws and the outer catch ends with null.
                Looper.prepare();
                try {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                } catch (Exception f) {
                    if (LOGGER != null && LOGGER.isLoggable(Level.ALL)) {
                        LOGGER.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
                    }
                    f.printStackTrace();
                }

            }

            if (bluetoothAdapter != null) {
                if (!bluetoothAdapter.isEnabled()) {
                    if (LOGGER != null && LOGGER.isLoggable(Level.ALL)) {
                        LOGGER.severe("Bluetooth not activated...");
                    }
                } else {
                    if (LOGGER != null && LOGGER.isLoggable(Level.ALL)) {
                        LOGGER.info("Bluetooth activated.");
                    }
                    final List<String> labels = BluetoothConnector.listCardReaders(LOGGER, bluetoothAdapter);
                    ConnectedTerminal bluetoothTerminal;
                    if (labels.size() > 0) {
                        for (final String label : labels) {
                            // Labels containing NEP- in any case become ALLPOS terminals and all
                            // others MPOS; nep-42 upper-cases to NEP-42 and matches.
                            if (label.toUpperCase(Locale.getDefault()).contains("NEP-")) {
                                bluetoothTerminal = new ConnectedTerminal(Connectivity.BT, ClientType.ALLPOS, label);
                            } else {
                                bluetoothTerminal = new ConnectedTerminal(Connectivity.BT, ClientType.MPOS, label);
                            }
                            if (bluetoothTerminalList == null) {
                                bluetoothTerminalList = new ArrayList<ConnectedTerminal>();
                            }
                            bluetoothTerminalList.add(bluetoothTerminal);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bluetoothTerminalList;
    }

    /**
     * Returns at most one terminal. It returns null when no device is found, permission is
     * refused, the reader goes off instead of connecting, reading its identity fails or the
     * polling sleep is interrupted.
     */
    private static ConnectedTerminal findUsbTerminal(Context context) {
        if (LOGGER != null && LOGGER.isLoggable(Level.INFO)) {
            LOGGER.info("Init USB connection...");
        }
        ConnectedTerminal usbTerminal = null;
        try {
            //look for USB devices
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            usbDevice = UsbTerminalDevice.findConnectedDevice(usbManager, LOGGER);
            if (usbDevice != null) {

                // These two device kinds are listed at once as ALLPOS, with no permission request
                // or probe; the label is the upper-cased product name on API 21 and later, and
                // null on older versions or when the device reports none.
                if (UsbTerminalDevice.isTypeFour(usbDevice) || UsbTerminalDevice.isTypeFive(usbDevice)) {
                    String label = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (usbDevice.getProductName() != null) {
                            label = usbDevice.getProductName().toUpperCase();
                        }
                    }
                    usbTerminal = new ConnectedTerminal(Connectivity.USB, ClientType.ALLPOS, label);
                } else {
                    // The receiver has to be registered first, because requestUsbPermission waits
                    // on it and then unregisters it.
                    registerUsbPermissionReceiver(context);

                    if (requestUsbPermission(context, usbDevice)) {
                        // Starts a probe thread on the device, then polls every 500 ms until the
                        // thread reports connected or readerOff.
                        AbstractMessageThread messageThread = new UsbClient("Lecteur-10000052", usbDevice, usbManager, LOGGER, true);
                        messageThread.start();
                        while (!messageThread.connected && !messageThread.readerOff) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag so the caller can still see the
                                // interruption, then gives up with null.
                                Thread.currentThread().interrupt();
                                return null;
                            }
                        }
                        if (messageThread.connected) {
                            usbTerminal = readUsbTerminal(messageThread);
                            // The probe's thread is stopped so that it frees the USB connection.
                            messageThread.close();
                            messageThread.interrupt();
                        } else {
                            // The reader went off instead of connecting, so the method pauses one
                            // second and returns null.
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return usbTerminal;
    }

    /**
     * Each call creates and registers a new receiver for the USB_PERMISSION action, plus a
     * PendingIntent that broadcasts the same action; UsbManager sends that intent with the user's
     * answer, so the answer reaches this receiver.
     */
    private static void registerUsbPermissionReceiver(Context context) {
        usbPermissionReceiver = new UsbPermissionReceiver();
        IntentFilter filter = new IntentFilter("com.sylavex.mpos.USB_PERMISSION");
        context.registerReceiver(usbPermissionReceiver, filter);
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.sylavex.mpos.USB_PERMISSION"), 0);
    }

    /**
     * Unregisters the receiver on both paths, so each call needs a fresh registration. It returns
     * true only when UsbManager reports permission, which is checked again after the wait instead
     * of read from the broadcast.
     */
    private static boolean requestUsbPermission(Context context, UsbDevice usbDevice) {
        boolean permissionDenied = true;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager.hasPermission(usbDevice)) {
            LOGGER.info("permission already granted for USB device: " + usbDevice);
            context.unregisterReceiver(usbPermissionReceiver);
            permissionDenied = false;
        } else {
            LOGGER.info("requesting permission for USB device: " + usbDevice);
            // The request is sent while holding the receiver's monitor; notify needs the same
            // monitor, so a notification cannot arrive before wait starts and releases it. The
            // wait has no timeout and blocks until the object is notified or the thread is
            // interrupted.
            synchronized (usbPermissionReceiver) {
                usbManager.requestPermission(usbDevice, permissionIntent);
                try {
                    usbPermissionReceiver.wait();
                } catch (InterruptedException e) {
                    /* pass */
                }
            }
            context.unregisterReceiver(usbPermissionReceiver);
            if (usbManager.hasPermission(usbDevice)) {
                permissionDenied = false;
            }
        }
        return !permissionDenied;
    }

    /**
     * Returns null unless several steps succeed: the reader acknowledges the status request with
     * 0x06 (ASCII ACK), replies with a message, and that message has code 15 and a readable
     * terminal number. That number becomes the label of an MPOS terminal.
     */
    private static ConnectedTerminal readUsbTerminal(final AbstractMessageThread messageThread) {
        ConnectedTerminal usbTerminal = null;
        try {
            //Firstly check Status Request
            Byte statusByte;
            if ((statusByte = messageThread.sendMessage(FrameBuilder.buildStatusRequest(1))) != null && statusByte == (byte) 0x06) { // acknowledge
                ApduCommand apduCommand;
                // A null reply returns at once; a null message code from the parser would throw on
                // equalsIgnoreCase and end in the outer catch with null.
                if ((apduCommand = messageThread.receiveMessage(10000L)) == null) {
                    return null;
                } else {
                    //Try to retrieve device serial number
                    String messageCode = TerminalFrameParser.getMessageCode(apduCommand);
                    //Get Information command
                    if (messageCode.equalsIgnoreCase(Integer.toString(15))) {
                        try {
                            //Parse data field to extract serial number
                            String serialNumber = TerminalFrameParser.getTerminalNumber(apduCommand);
                            if (LOGGER != null && LOGGER.isLoggable(Level.ALL)) {
                                LOGGER.info("Serial Number : " + serialNumber);
                            }
                            usbTerminal = new ConnectedTerminal(Connectivity.USB, ClientType.MPOS, serialNumber);
                        } catch (Exception e) {
                            if (LOGGER != null && LOGGER.isLoggable(Level.ALL)) {
                                LOGGER.severe("Unable to extract an information from GetInformation");
                            }
                        }
                    } else {
                        if (LOGGER != null && LOGGER.isLoggable(Level.ALL)) {
                            LOGGER.severe("Unexpected message received from the card reader");
                        }
                    }
                }
            } else {
                if (LOGGER != null && LOGGER.isLoggable(Level.ALL)) {
                    LOGGER.severe("No acknowledge received from the card reader");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return usbTerminal;
    }

    public static Logger getLogger() {
        return LOGGER;
    }

}
