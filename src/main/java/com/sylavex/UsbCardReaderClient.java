/*
 * Connects to a USB card reader through Android's USB host API and exposes it as a byte stream.
 * open finds the attached device and waits for the user's permission through a broadcast. It then
 * starts this object as a thread whose run loop opens the device, picks the bulk endpoints for the
 * detected device type and claims the interface. The loop keeps reading bulk transfers and appends
 * them to dataBuffer under bufferLock, while receive, hasData and purgeInput consume or reset that
 * buffer from the caller's thread. connectUsb polls the volatile flags that run sets, so open
 * returns only after run has claimed the interface or given up, and send needs open to have
 * returned 1 first.
 */
package com.sylavex;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.MessageCode;

import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

public final class UsbCardReaderClient extends Thread implements NetworkInterface {

    /**
     * Most recently constructed client; each new construction interrupts the previous one, and
     * close clears this field only when called on that same object.
     */
    private static UsbCardReaderClient instance = null;
    private UsbManager usbManager = null;
    private UsbDevice usbDevice = null;
    /**
     * Static and shared with the permission request: registerPermissionReceiver sets this and
     * permissionIntent, requestUsbPermission waits on this receiver's monitor and then unregisters
     * it.
     */
    private static BroadcastReceiver permissionReceiver;
    private static PendingIntent permissionIntent;
    private static final String logPrefix = "[USB THREAD] ";

    private UsbDeviceConnection connection;
    private UsbEndpoint sendEndpoint;
    private UsbEndpoint receiveEndpoint;

    /**
     * Set by run only after an interface is claimed; read by connectUsb's polling loop on the
     * caller's thread, hence volatile.
     */
    private volatile boolean connected = false;
    /**
     * Set by run once an open attempt has finished, whether or not it succeeded; together with
     * connected it ends the wait in connectUsb.
     */
    private volatile boolean connectAttempted = false;

    /**
     * Staging area for a single bulk read; the run loop copies each chunk from here into
     * dataBuffer while holding the lock.
     */
    private final byte[] receiveBuffer = new byte[32000];
    /**
     * Received bytes waiting for receive: unread data lies from readPos up to writePos, and both
     * go back to 0 once everything is consumed or purged.
     */
    private final byte[] dataBuffer = new byte[32000];

    private int readPos = 0;
    private int writePos = 0;

    private final ReentrantLock bufferLock = new ReentrantLock();

    /**
     * Clears connectAttempted before starting so connectUsb waits for this new attempt. A Thread
     * can be started only once, so a call on a live thread does nothing, and a finished thread
     * throws, which the catch turns into a failed attempt.
     */
    private void startReaderThread() {
        BufferingLogger.instance.warning("initUSBCardReaderClient() Start thread");

        try {
            this.connectAttempted = false;

            if (!this.isAlive())
            {
                this.start();
            }
        } catch (Exception e) {
            BufferingLogger.instance.severe("initUSBCardReaderClient() " + e);
            // Nothing will report this attempt, so it is marked as done (and failed).
            this.connectAttempted = true;
        }
    }

    /**
     * Returns false when no device is found, permission is refused or the reader thread reports no
     * claimed interface, posting a status message to the UI at each stage. Type four and type five
     * devices are rejected with a RuntimeException that propagates out of open.
     */
    private boolean connectUsb() {
        BufferingLogger.instance.info("Init USB connection...");

        this.usbManager = (UsbManager) SylavexLib.context.getSystemService(Context.USB_SERVICE);
        // find connected usb device
        this.usbDevice = UsbTerminalDevice.findConnectedDevice(usbManager, BufferingLogger.instance);

        if (this.usbDevice != null) {
            if (UsbTerminalDevice.isTypeFour(this.usbDevice) || UsbTerminalDevice.isTypeFive(this.usbDevice)) {
                throw new RuntimeException("USB_PAX");
            }

            final UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "Vérification autorisation de connexion USB...", MessageCode.POSMATE_CONNECTION);
            SylavexLib.uiCallback.postUIRequest(uiRequest);

            // Must come before requestUsbPermission, which waits on permissionReceiver and
            // unregisters it on both of its return paths.
            this.registerPermissionReceiver();

            if (!requestUsbPermission(this.usbDevice)) {
                final UIRequest uiRequest2 = new UIRequest(ActionType.MESSAGE, "Connexion USB non autorisée", MessageCode.POSMATE_CONNECTION);
                SylavexLib.uiCallback.postUIRequest(uiRequest2);

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return false;
            }

            final UIRequest uiRequest3 = new UIRequest(ActionType.MESSAGE, "Connexion au lecteur via USB...", MessageCode.POSMATE_CONNECTION);
            SylavexLib.uiCallback.postUIRequest(uiRequest3);
            // Waiting for the link to be up
            this.startReaderThread();
            // Polls every 500 ms until run sets either flag; if starting the thread threw,
            // startReaderThread already set connectAttempted, so the loop ends at once.
            while ((!connected) && (!connectAttempted))
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            if (connected)
            {
                return true;
            }

            final UIRequest uiRequest4 = new UIRequest(ActionType.MESSAGE, "Echec de la connexion USB", MessageCode.POSMATE_CONNECTION);
            SylavexLib.uiCallback.postUIRequest(uiRequest4);

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Builds a fresh receiver and a broadcast PendingIntent limited to this app's package through
     * setPackage; the action string must match the one onReceive checks.
     */
    private void registerPermissionReceiver() {
        permissionReceiver = new UsbPermissionReceiver3(this);
        // registering permission receiver
        final IntentFilter usbPermissionFilter = new IntentFilter("com.sylavex.mpos.USB_PERMISSION");
        SylavexLib.context.registerReceiver(permissionReceiver, usbPermissionFilter);

        final Intent usbPermissionIntent = new Intent("com.sylavex.mpos.USB_PERMISSION");
        usbPermissionIntent.setPackage(SylavexLib.context.getPackageName());
        permissionIntent = PendingIntent.getBroadcast(SylavexLib.context, 0, usbPermissionIntent, 0);
    }

    /**
     * If permission is already held it unregisters the receiver and returns true without waiting.
     * Otherwise it holds the receiver's monitor while requesting, so the notify in onReceive,
     * which needs the same monitor, cannot run before wait releases it. The answer is then read
     * back from UsbManager rather than taken from the broadcast.
     */
    private static boolean requestUsbPermission(final UsbDevice usbDevice) {
        final UsbManager usbManager = (UsbManager) SylavexLib.context.getSystemService(Context.USB_SERVICE);

        if (usbManager.hasPermission(usbDevice)) {
            BufferingLogger.instance.info("permission already granted for USB device: " + usbDevice);
            SylavexLib.context.unregisterReceiver(permissionReceiver);
            return true;
        }

        BufferingLogger.instance.info("requesting permission for USB device: " + usbDevice);
        synchronized (permissionReceiver) {
            usbManager.requestPermission(usbDevice, permissionIntent);

            try {
                permissionReceiver.wait();
            } catch (final InterruptedException ignored) {
                // do nothing
            }
        }
        SylavexLib.context.unregisterReceiver(permissionReceiver);
        return usbManager.hasPermission(usbDevice);
    }

    /**
     * Interrupts any previous instance so its run loop stops and closes its connection, then
     * records this object as the current one.
     */
    public UsbCardReaderClient() {
        if (instance != null) {
            instance.interrupt();
        }
        instance = this;
    }

    private int openDefault() {
        return this.open(null);
    }

    @Override
    public final int open(String s) {
        this.closeConnections();

        boolean socketOpened;

        socketOpened = connectUsb();
        if (socketOpened) {
            return 1;
        }
        return -1;
    }

    @Override
    public final boolean hasData(int timeoutMs) {
        long startTime = System.currentTimeMillis();

        try {
            bufferLock.lock();
            return (writePos - readPos) > 0;
        } catch (Exception ex) {
            BufferingLogger.instance.severe("wait() available error..." + ex);
        } finally {
            bufferLock.unlock();
        }
        return false;
    }

    @Override
    public final int close() {
        if (this == instance) {
            instance = null;
        } else {
            BufferingLogger.instance.severe("close() not the good one");
        }
        this.closeConnections();
        try {
            // this class is a thread, so current instance.
            this.interrupt();
        } catch (Exception e) {
            BufferingLogger.instance.severe("close() " + e);
        }
        return 1;
    }

    @Override
    public final int receive(byte[] buffer, int offset, int count, int timeout, boolean forcePurge) {
        final long startTime = System.currentTimeMillis();
        while (true) {
            try {
                bufferLock.lock();
                if ((writePos - readPos) > 0) {
                    int localLength = count;
                    if (localLength >= (writePos - readPos)) {
                        localLength = (writePos - readPos);
                    }
                    System.arraycopy(dataBuffer, readPos, buffer, offset, localLength);
                    readPos += localLength;
                    // Resetting to 0 once drained lets the run loop write from the front again,
                    // regaining the free space 32000 - writePos.
                    if (readPos == writePos) {
                        readPos = 0;
                        writePos = 0;
                    }
                    return localLength;
                }
            } finally {
                bufferLock.unlock();
            }
            if (timeout > 0) {
                com.sylavex.HexCodec.sleep(1);
            }

            // read data hasn't been received. Check for timeout.
            if (com.sylavex.HexCodec.hasElapsed(startTime, timeout)) {
                return 0;
            }
        }
    }

    @Override
    public final int purgeInput() {
        bufferLock.lock();
        try {
            if ((writePos - readPos) > 0) {
                if (BufferingLogger.instance.isLoggable(Level.WARNING)) {
                    BufferingLogger.instance.warning(logPrefix + "trash() " + (writePos - readPos));
                }
            }
            writePos = 0;
            readPos = 0;
        } finally {
            bufferLock.unlock();
        }
        return 0;
    }

    @Override
    public final int send(byte[] buffer, int count) {
        int byteWritten = 0;
        int lastTransfertResult;
        do {
            lastTransfertResult = this.connection.bulkTransfer(
                    this.sendEndpoint,
                    buffer,
                    byteWritten,
                    (count - byteWritten),
                    500 + ((count - byteWritten) / 10));
            if (lastTransfertResult > 0) {
                if (BufferingLogger.instance.isLoggable(Level.FINE)) {
                    BufferingLogger.instance.fine(com.sylavex.HexCodec.dump(1, buffer, byteWritten, lastTransfertResult));
                } else if (BufferingLogger.instance.isLoggable(Level.INFO)) {
                    BufferingLogger.instance.info("send() bytes sent :" + lastTransfertResult);
                }
                byteWritten += lastTransfertResult;
            }
            if (byteWritten == count) {
                return count;
            }
        } while (lastTransfertResult > 0);

        return lastTransfertResult;
    }

    @Override
    public final void reset() {
    }

    /**
     * Empties the buffer under bufferLock, then closes and nulls the connection; run treats a null
     * connection as a signal to open the device again.
     */
    private synchronized void closeConnections() {
        if (BufferingLogger.instance.isLoggable(Level.ALL)) {
            BufferingLogger.instance.info("[USB THREAD] Closing Connections...");
        }
        bufferLock.lock();
        try {
            readPos = 0;
            writePos = 0;
        } finally {
            bufferLock.unlock();
        }
        if (connection != null) {
            if (BufferingLogger.instance.isLoggable(Level.ALL)) {
                BufferingLogger.instance.info(logPrefix + "Closing socket...");
            }
            connection.close();
            connection = null;
        }
    }

    @Override
    public final void run() {
        if (BufferingLogger.instance.isLoggable(Level.ALL)) {
            BufferingLogger.instance.info("[USBClient] >> " + logPrefix + "**************** RUN START ***********************");
        }
        this.connectAttempted = false;
        this.connected = false;
        int byteCount;
        try {
            while (!isInterrupted()) {
                if (this.connection == null) {
                    this.connected = false;
                    this.connectAttempted = false;
                    this.connection = this.usbManager.openDevice(this.usbDevice);
                    if (this.connection != null) {
                        UsbInterface usbInterface = null;
                        this.sendEndpoint = null;
                        this.receiveEndpoint = null;
                        // Type one devices and the listed vendor and product id pairs use
                        // interface 1, sending on endpoint 0 and receiving on endpoint 1; the
                        // interface count check keeps getInterface in range.
                        if ((UsbTerminalDevice.isTypeOne(usbDevice) || (usbDevice.getVendorId() == 1504 || usbDevice.getVendorId() == 10355) && (usbDevice.getProductId() == 4608 || usbDevice.getProductId() == 12337))
                                && this.usbDevice.getInterfaceCount() > 1) {
                            usbInterface = this.usbDevice.getInterface(1);
                            if (usbInterface.getEndpointCount() > 1) {
                                this.sendEndpoint = usbInterface.getEndpoint(0);
                                this.receiveEndpoint = usbInterface.getEndpoint(1);
                            }
                        } else if (UsbTerminalDevice.isTypeTwo(this.usbDevice) && this.usbDevice.getInterfaceCount() > 3) {
                            usbInterface = this.usbDevice.getInterface(3);
                            if (usbInterface.getEndpointCount() > 1) {
                                this.receiveEndpoint = usbInterface.getEndpoint(0);
                                this.sendEndpoint = usbInterface.getEndpoint(1);
                            }
                        } else if (UsbTerminalDevice.isTypeFour(this.usbDevice) && this.usbDevice.getInterfaceCount() > 2) {
                            // pick send/receive endpoints by direction
                            usbInterface = this.usbDevice.getInterface(2);
                            // Endpoint 1 is taken as the opposite direction of endpoint 0; if
                            // endpoint 0 is neither IN nor OUT, both endpoints stay null and the
                            // link is never marked connected.
                            if (usbInterface.getEndpointCount() > 1) {
                                android.hardware.usb.UsbEndpoint point0 = usbInterface.getEndpoint(0);
                                // USB_DIR_IN means device to host, so that endpoint receives.
                                if (point0.getDirection() == UsbConstants.USB_DIR_IN) {
                                    this.receiveEndpoint = point0;
                                    this.sendEndpoint = usbInterface.getEndpoint(1);
                                } else if (point0.getDirection() == UsbConstants.USB_DIR_OUT) {
                                    this.sendEndpoint = point0;
                                    this.receiveEndpoint = usbInterface.getEndpoint(1);
                                }
                            }
                        } else if (UsbTerminalDevice.isTypeFive(this.usbDevice) && this.usbDevice.getInterfaceCount() > 0) {
                            // pick send/receive endpoints by direction
                            usbInterface = this.usbDevice.getInterface(0);
                            if (usbInterface.getEndpointCount() > 1) {
                                android.hardware.usb.UsbEndpoint point0 = usbInterface.getEndpoint(0);
                                if (point0.getDirection() == UsbConstants.USB_DIR_IN) {
                                    this.receiveEndpoint = point0;
                                    this.sendEndpoint = usbInterface.getEndpoint(1);
                                } else if (point0.getDirection() == UsbConstants.USB_DIR_OUT) {
                                    this.sendEndpoint = point0;
                                    this.receiveEndpoint = usbInterface.getEndpoint(1);
                                }
                            }
                        }
                        // Claiming with force set to true detaches any kernel driver bound to the
                        // interface; only a successful claim marks the link connected.
                        if (this.sendEndpoint != null && receiveEndpoint != null) {
                            // Claim USB Interface
                            if (this.connection.claimInterface(usbInterface, true)) {
                                this.connected = true;
                            }
                        }
                    }

                    // Set connection flag
                    this.connectAttempted = true;
                    if (!this.connected)
                    {
                        // Interrupting after a failed attempt makes the outer loop end after that
                        // one try, so run closes the opened connection and returns.
                        this.interrupt();
                    }
                }
                while (!isInterrupted() && this.connected) {
                    // recv
                    byteCount = this.connection.bulkTransfer(
                            this.receiveEndpoint,
                            this.receiveBuffer,
                            0,
                            32000 - this.writePos,
                            500);
                    if (byteCount > 0) {

                        if (BufferingLogger.instance.isLoggable(Level.FINE)) {
                            BufferingLogger.instance.fine(HexCodec.dump(0, receiveBuffer, 0, byteCount));
                        } else if (BufferingLogger.instance.isLoggable(Level.INFO)) {
                            BufferingLogger.instance.info("recv() bytes received :" + byteCount);
                        }

                        try {
                            bufferLock.lock();
                            System.arraycopy(receiveBuffer, 0, dataBuffer, writePos, byteCount);
                            writePos += byteCount;
                        } finally {
                            bufferLock.unlock();
                        }
                    }
                }

            }
        } catch (Exception e) {
            if (BufferingLogger.instance.isLoggable(Level.SEVERE)) {
                BufferingLogger.instance.severe(logPrefix + ">> Exception: " + e);
                e.printStackTrace();
            }
        }
        closeConnections();
        if (BufferingLogger.instance.isLoggable(Level.ALL)) {
            BufferingLogger.instance.info(logPrefix + "**************** RUN END ***********************");
        }
    }
}
