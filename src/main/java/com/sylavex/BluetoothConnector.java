/*
 * Finds a card-reader Bluetooth device, either among devices already paired with the phone or by
 * running a discovery scan and pairing with the first match. The paired-device lookups and the
 * broadcast receiver all decide what counts as a reader through isCardReaderName. discoverDevice
 * resets its volatile flags, registers the receiver, starts discovery and then polls the flags
 * every 500 ms while broadcast callbacks set them. Errors are printed or logged and end in a null
 * or empty result; they are not thrown to the caller.
 */
package com.sylavex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class to manage the Bluetooth connection to a card reader device.
 */
public final class BluetoothConnector {
    /**
     * Created once in the constructor and reused by every discoverDevice call. It is registered
     * for three actions and unregistered once in the finally block, which drops all of its
     * filters.
     */
    private final BroadcastReceiver receiver;
    private UUID sppUuid;

    /**
     * Written by DiscoveryReceiver from broadcast callbacks and read by the polling loops in
     * discoverDevice on another thread, so they are volatile. deviceFound and discoveryFinished
     * end the scan wait; deviceBonded and deviceNotBonded end the pairing wait.
     */
    volatile boolean deviceFound = false;
    volatile boolean discoveryFinished = false;
    volatile boolean deviceBonded = false;
    volatile boolean deviceNotBonded = false;
    volatile BluetoothDevice foundDevice = null;
    /**
     * When non-null, the receiver matches on this address alone and ignores device names.
     */
    String targetAddress = null;

    public BluetoothConnector() {
        // The Serial Port Profile service UUID.
        this.sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        this.receiver = new DiscoveryReceiver(this);
    }

    /**
     * Case-sensitive prefix test, and null is never a reader. "SPm20-1234" passes on both "SPm2-"
     * and "SPm20-". The "SPm3" prefix has no dash, so "SPm3X" also passes.
     */
    final static boolean isCardReaderName(String deviceName) {
        if (deviceName != null && (deviceName.startsWith("PosMate-") || deviceName.startsWith("SPm2-")
                || deviceName.startsWith("SPm3") || deviceName.startsWith("SPm20-") || deviceName.startsWith("Lecteur-")
                || deviceName.startsWith("dilizi")
                || deviceName.startsWith("NEP-"))) {
            return true;
        }
        return false;
    }

    /**
     * Find an already bonded (paired) card reader device.
     *
     * @param logger     the logger.
     * @param targetName the name of the card reader to connect to, if provided.
     * @return the bonded device if any, null otherwise
     */
    public final static BluetoothDevice findBondedDevice(final Logger logger, final String targetName) {
        // Any exception not handled below, such as one from getBondedDevices, is printed and the
        // method returns null.
        try {
            BluetoothAdapter bluetoothAdapter = null;
            try {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            } catch (Exception e) {
                if (logger != null && logger.isLoggable(Level.ALL)) {
                    logger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
                }
                e.printStackTrace();
                // If the first lookup throws, a Looper is prepared for this thread and the lookup
                // is tried once more. Looper.prepare throws if the thread already has a Looper,
                // which the outer catch turns into null. If the retry throws, the adapter stays
                // null and nothing is searched.
                Looper.prepare();
                try {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                } catch (Exception ex) {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
                    }
                    ex.printStackTrace();
                }
            }

            if (bluetoothAdapter != null) {
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                // targetName only chooses the log message here; the matching itself happens in the
                // loop below.
                if (targetName != null) {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.info("Connecting to card reader device " + targetName);
                    }
                } else {
                    // Retrieve all paired devices and find a card reader one
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.info("Searching for bounded card reader devices...");
                    }
                }
                // found a device to connect to
                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        if (logger != null && logger.isLoggable(Level.ALL)) {
                            logger.info("Checking device : " + device.getName() + " @ " + device.getAddress());
                        }

                        if (targetName == null) { // no device name provided
                            // use first card reader found
                            final String deviceName = device.getName();
                            if (BluetoothConnector.isCardReaderName(deviceName)) {
                                if (logger != null && logger.isLoggable(Level.ALL)) {
                                    logger.info("Card reader device found !");
                                }
                                // With no target name, the first paired device whose name passes
                                // the prefix test is returned. The order comes from iterating the
                                // bonded Set, so with two paired readers this code does not fix
                                // which one wins.
                                return device;
                            }
                        } else if (targetName.equalsIgnoreCase(device.getName())) { // special case, connect to given device name
                            if (logger != null && logger.isLoggable(Level.ALL)) {
                                logger.info("Card reader device found !");
                            }
                            // A target name must equal the device name, ignoring case, and skips
                            // the prefix test. For example, "posmate-01" matches "PosMate-01", and
                            // a non-reader name can match too.
                            return device;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Discover available card reader device in range.
     *
     * @param logger        the logger.
     * @param ctx           the Android Context.
     * @param targetAddress the address of the card reader, if known.
     * @return the discovered BluetoothDevice
     */
    public synchronized final BluetoothDevice discoverDevice(final Logger logger, final Context ctx, final String targetAddress) {
        // Clears the previous call's results, so old flags cannot end the waits below at once. The
        // method is synchronized because these fields are per-instance.
        this.deviceFound = false;
        this.discoveryFinished = false;
        this.deviceBonded = false;
        this.deviceNotBonded = false;
        this.foundDevice = null;
        this.targetAddress = targetAddress;

        // Connect to device
        BluetoothAdapter bluetoothAdapter = null;
        try {

            // One receiver covers device found, discovery finished and bond state changes.
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            ctx.registerReceiver(receiver, filter);
            filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            ctx.registerReceiver(receiver, filter);
            filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            ctx.registerReceiver(receiver, filter);


            try {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            } catch (Exception e) {
                if (logger != null && logger.isLoggable(Level.ALL)) {
                    logger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
                }
                e.printStackTrace();
                Looper.prepare();
                try {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                } catch (Exception ex) {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
                    }
                    ex.printStackTrace();
                }
            }

            // Cancels a scan already in progress, so startDiscovery begins a new one.
            if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            // With no adapter, or if discovery fails to start, the method only waits 2 s and then
            // skips scanning and pairing.
            if (bluetoothAdapter == null || !bluetoothAdapter.startDiscovery()) {
                Thread.sleep(2000);
            } else {
                // The wait ends only when the receiver reports a matching device or the end of
                // discovery. An interrupt is printed and polling continues.
                while ((!this.deviceFound) && (!this.discoveryFinished)) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // deviceFound is tested first because both flags can be true by the time the loop
                // exits.
                if (this.deviceFound) {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.info("New device discovered: " + this.foundDevice.getName());
                    }
                } else if (this.discoveryFinished) {
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.info("Discovery finished.");
                    }
                }

                // A match can arrive before the scan ends, so the scan is stopped here before
                // pairing starts.
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }

                if (foundDevice != null) {
                    // now pair with device
                    if (logger != null && logger.isLoggable(Level.ALL)) {
                        logger.info("Bonding discovered device...");
                    }
                    // If the pairing request cannot be started, foundDevice is cleared, so the
                    // method returns null.
                    if (this.foundDevice.createBond()) {
                        // Either bond outcome ends this wait. foundDevice is kept in both cases,
                        // and only the two flags record which outcome occurred.
                        while ((!this.deviceBonded) && (!this.deviceNotBonded)) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        if (logger != null && logger.isLoggable(Level.ALL)) {
                            logger.severe("Failed to start the bonding (pairing) process with the device: " + this.foundDevice);
                        }
                        this.foundDevice = null;
                    }
                }

            }
            if (logger != null && logger.isLoggable(Level.ALL)) {
                logger.info("deviceBonded : " + this.deviceBonded + " ; deviceNotBonded: " + this.deviceNotBonded);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This is reached whether or not anything above threw.
            try {
                // Runs even after an exception. A failure here, for example when registration
                // never happened, is printed and does not replace the return value.
                ctx.unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null when nothing matched, no scan started, or pairing could not start. If an exception
        // occurs after a match, the matched device is still returned.
        return this.foundDevice;
    }

    /**
     * Returns the names of bonded devices that pass the prefix test, in Set iteration order. Two
     * devices sharing a name give duplicate entries. A null adapter gives an empty list, and an
     * exception returns whatever was collected so far.
     */
    public static final List<String> listCardReaders(final Logger logger, BluetoothAdapter bluetoothAdapter) {
        List<String> cardReaderDeviceNames = new ArrayList<String>();

        try {

            if (bluetoothAdapter != null) {
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                if (logger != null && logger.isLoggable(Level.ALL)) {
                    // Retrieve all paired devices and find a card reader one
                    logger.info("Searching for bounded card reader devices...");
                }
                // found a device to connect to
                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        if (logger != null && logger.isLoggable(Level.ALL)) {
                            logger.info("Checking device : " + device.getName() + " @ " + device.getAddress());
                        }

                        final String deviceName = device.getName();
                        if (BluetoothConnector.isCardReaderName(deviceName)) {
                            if (logger != null && logger.isLoggable(Level.ALL)) {
                                logger.info("Eligible card reader device found: " + device.getName());
                            }
                            cardReaderDeviceNames.add(device.getName());
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (logger != null) {
                // Logged whenever a logger exists, unlike the other messages, which need
                // Level.ALL.
                logger.severe("Exception catched by CardCo : " + e.getMessage());
            }
        }
        return cardReaderDeviceNames;
    }

    public static void removeBond(final Logger logger, final BluetoothDevice device) {
        try {
            // removeBond is looked up by name, with no parameters, on the device's runtime class
            // and invoked through reflection. A missing or inaccessible method, or a null device,
            // is only logged.
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            if (logger != null) {
                logger.severe("Exception catched by CardCo : " + e.getMessage());
            }
        }
    }
}
