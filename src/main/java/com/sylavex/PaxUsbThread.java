/*
 * Connects to a PAX card reader in Android USB host mode and moves bytes in both directions. open
 * tears down any previous link, picks a device and blocks until the USB permission answer arrives.
 * It then signals the run loop and polls until that loop reports connected or a finished attempt.
 * The run loop reads from the device without blocking and appends into a 32000-byte buffer that
 * receive, hasData and purgeInput drain. send writes straight to the host and reopens once on
 * failure. The volatile flags connectRequested, connected and connectAttempted are the handshake
 * between the caller thread and the run loop.
 */
package com.sylavex;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.MessageCode;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

/**
 * Transport to a PAX card reader over USB. The run loop on this thread owns connecting and
 * reading. Callers on other threads use open, send and receive. Received bytes pass through
 * receiveBuffer, which is guarded by bufferLock.
 */
public final class PaxUsbThread extends Thread implements NetworkInterface
{
	/**
	 * Newest constructed object; creating another interrupts the previous one so its run loop
	 * stops and releases its connection.
	 */
	private static PaxUsbThread instance = null;

    private static final String LOG_PREFIX = "[USB PAX THREAD] ";

    private ICommUsbHost commHost = null;
    private ICommUsbHost.IUsbDeviceInfo selectedDevice = null;

    /**
     * Set by a caller to ask run for a connection, and cleared by run when it starts the attempt.
     */
    private volatile boolean connectRequested = false;
    /**
     * True only after commHost.connect succeeds; clearing it from disconnectAndReset ends run's
     * receive loop.
     */
    private volatile boolean connected = false;
    /**
     * Set once an attempt has finished either way, or when run cannot attempt at all; connectUsb
     * polls it to stop waiting.
     */
    private volatile boolean connectAttempted = false;

    /**
     * Unread bytes lie between readPos and writePos. Both reset to 0 when the buffer empties, and
     * run moves the unread part to the front only when a new chunk would not fit.
     */
    private final byte[] receiveBuffer = new byte[32000];
    private int readPos = 0;
    private int writePos = 0;
    private final ReentrantLock bufferLock = new ReentrantLock();

    /**
     * Static, so each registration replaces the receiver and intent that requestUsbPermission
     * reads.
     */
    private static BroadcastReceiver permissionReceiver;
    private static PendingIntent permissionIntent;
    /**
     * Clears connectAttempted before setting connectRequested, so connectUsb cannot see a result
     * left from an earlier attempt. A running loop picks up the flag by itself, and the isAlive
     * check keeps start from being called on it. A Thread can only be started once, so a thread
     * whose run has already ended throws here, and the catch marks the attempt as done so the
     * caller's wait ends.
     */
    private void startConnectThread()
    {
        BufferingLogger.instance.warning(LOG_PREFIX + "initUSBCardReaderClient() Start thread");
        try
        {
            this.connectAttempted = false;
            this.connectRequested = true;
            if (!this.isAlive())
            {
                start();
            }
        }
        catch (Exception e)
        {
            BufferingLogger.instance.severe(LOG_PREFIX + "initUSBCardReaderClient() " + e);
            this.connectAttempted = true;
        }

    }

    /**
     * Returns true only when a device was found, permission is held and the run loop reports
     * connected; a fresh host is created on every call. With no matching device it returns false
     * without posting anything to the UI, while a denied permission or a failed connect posts a
     * message and then pauses 1 s before returning.
     */
    private boolean     connectUsb()
    {
        boolean rv = false;
        BufferingLogger.instance.info(LOG_PREFIX + "Init USB connection...");
        try
        {
            commHost = PaxGLComm.getInstance(SylavexLib.context).createUsbHost();
            this.selectedDevice = this.findPaxDevice();
            if (this.selectedDevice != null)
            {
                commHost.setUsbDevice(this.selectedDevice.getDevice(), null, 0);
                UIRequest r = new UIRequest(ActionType.MESSAGE, "Vérification autorisation de connexion USB...", MessageCode.POSMATE_CONNECTION);
                SylavexLib.uiCallback.postUIRequest(r);
                // The receiver must be registered before the request so the answer broadcast is
                // not missed; requestUsbPermission unregisters it on both of its paths.
                registerPermissionReceiver();
                if (requestUsbPermission(this.selectedDevice.getDevice()))
                {
                    UIRequest r2 = new UIRequest(ActionType.MESSAGE, "Connexion au lecteur via USB...", MessageCode.POSMATE_CONNECTION);
                    SylavexLib.uiCallback.postUIRequest(r2);
                    this.startConnectThread();
                    // Checked every 100 ms; run sets connectAttempted after each attempt whether
                    // or not connect succeeded.
                    while (!this.connected && !this.connectAttempted)
                    {
                        try { Thread.sleep(100); } catch(InterruptedException e) { e.printStackTrace(); }
                    }
                    if (!this.connected)
                    {
                        UIRequest r3 = new UIRequest(ActionType.MESSAGE, "Echec de la connexion USB", MessageCode.POSMATE_CONNECTION);
                        SylavexLib.uiCallback.postUIRequest(r3);
                        try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
                    }
                    else
                    {
                        rv = true;
                    }
                }
                else
                {
                    UIRequest r4 = new UIRequest(ActionType.MESSAGE, "Connexion USB non autorisée", MessageCode.POSMATE_CONNECTION);
                    SylavexLib.uiCallback.postUIRequest(r4);
                    try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
                }
            }
        }
        catch (Exception e)
        {
            BufferingLogger.instance.severe(LOG_PREFIX + ">> Exception: " + e);
        }
        return rv;
    }

    public PaxUsbThread()
    {
        // The earlier object's run sees the interrupt, leaves its loops and calls
        // disconnectAndReset on its own host.
        if (instance != null) instance.interrupt();
        instance = this;
    }

    /**
     * Returns 1 when connectUsb succeeds and -1 otherwise; the device is chosen by findPaxDevice.
     */
    @Override
    public final int open(String strPort)
    {
        this.disconnectAndReset();
        if (this.connectUsb()) return 1;
        else return -1;
    }

    /**
     * Answers at once from the buffer positions read under the lock: true when unread bytes exist.
     */
    @Override
    public final boolean hasData(int timerMillis) {
        final long startMillis = System.currentTimeMillis();
        try
        {
            try
            {
                this.bufferLock.lock();
                if (this.writePos - this.readPos <= 0) return false;
            }
            finally
            {
                this.bufferLock.unlock();
            }
            return true;
        }
        catch (Exception e)
        {
            BufferingLogger.instance.severe(LOG_PREFIX + "wait() available error..." + e);
            return false;
        }
    }


    @Override
    public final int close()
    {
        // Only the current instance clears the static reference, but an older object still
        // disconnects and interrupts itself.
        if (this == instance) instance = null;
        else
        {
            BufferingLogger.instance.severe(LOG_PREFIX + "close() not the good one");
        }
        this.disconnectAndReset();
        try
        {
            // Stops run's loops, including a Thread.sleep in the idle wait, which throws
            // InterruptedException into run's outer catch.
            this.interrupt();
        }
        catch (Exception e)
        {
            BufferingLogger.instance.severe(LOG_PREFIX + "close() " + e);
        }
        return 1;
    }

    /**
     * Copies at most size bytes, only from data already buffered, and returns the count; with
     * nothing buffered it retries until the deadline and returns 0. Example: with readPos 4,
     * writePos 10 and size 3, it copies 3 bytes and leaves readPos at 7, and a second call with
     * size 8 copies the remaining 3 and resets both positions to 0.
     */
    @Override
    public final int receive(byte[] data, int ofs, int size, int timerMillis, boolean noActivityTimeout)
    {
        final long startMillis = System.currentTimeMillis();
        int rv;
        do
        {
            try
            {

                this.bufferLock.lock();
                if (this.writePos - this.readPos > 0)
                {
                    rv = (size < writePos - readPos ? size : writePos - readPos);
                    System.arraycopy(this.receiveBuffer, this.readPos, data, ofs, rv);
                    this.readPos += rv;
                    // Rewinding an empty buffer lets run append from index 0 without moving data.
                    if (this.readPos == this.writePos) this.writePos = this.readPos = 0;
                    return rv;
                }
            }
            finally
            {
                this.bufferLock.unlock();
            }

            // Polls every 1 ms until HexCodec.hasElapsed reports the deadline, then returns 0.
            if (timerMillis > 0) HexCodec.sleep(1);
        }
        while (!HexCodec.hasElapsed(startMillis, timerMillis));

        return 0;
    }

    @Override
    public final void reset() { }

    @Override
    public final int purgeInput()
    {
        // Discards every unread byte and returns 0, logging the discarded count at WARNING first.
        this.bufferLock.lock();
        try
        {
            if (this.writePos - this.readPos > 0)
            {
                if (BufferingLogger.instance.isLoggable(Level.WARNING))
                {
                    BufferingLogger.instance.warning(LOG_PREFIX + "trash() " + (this.writePos - this.readPos));
                }
            }
            this.writePos = this.readPos = 0;
        }
        finally
        {
            this.bufferLock.unlock();
        }
        return 0;
    }

    /**
     * Sends the first size bytes, copying them out only when size differs from the array length.
     * Returns size on success and -1 otherwise; after a success it logs a hex dump at FINE, or
     * only the byte count at INFO.
     */
    @Override
    public final int send(byte[] data, int size)
    {
        byte[] b;
        if (size != data.length) b = Arrays.copyOfRange(data, 0, size);
        else b = data;

        try
        {
            // commHost is null until open has run, and run nulls it when it ends; a send then
            // throws inside this try and takes the reopen path.
            commHost.send(b);
        }
        catch (Exception e)
        {
            BufferingLogger.instance.severe(LOG_PREFIX + "send() " + e);
            // open also clears the receive buffer, so unread incoming bytes are lost on a
            // reconnect. Returns -1 if either the reopen or the second send fails.
            if (open(null) > 0)    // reopen the connection, then retry once
            {
                try
                {
                    commHost.send(b);
                }
                catch(Exception e2)
                {
                    BufferingLogger.instance.severe(LOG_PREFIX + "send() second attempt " + e2);
                    return -1;
                }
            }
            else
            {
                return -1;
            }
        }
        if (BufferingLogger.instance.isLoggable(Level.FINE))
        {
            final StringBuffer sb = new StringBuffer();
            sb.append(LOG_PREFIX);
            sb.append(HexCodec.dump(1, data, 0, size));
            BufferingLogger.instance.fine(sb.toString());
        }
        else
        {
            if (BufferingLogger.instance.isLoggable(Level.INFO))
            {
                BufferingLogger.instance.info(LOG_PREFIX + "send() bytes sent :" + size);
            }
        }
        return size;
    }

    /**
     * Called from caller threads through open and close, and from run when it exits.
     */
    private synchronized void disconnectAndReset()
    {
        // Calls from a caller thread and from run execute one at a time because the method is
        // synchronized. Clearing connected at the end makes run's receive loop stop and go back to
        // waiting for connectRequested; a disconnect error is only printed.
        if (BufferingLogger.instance.isLoggable(Level.INFO))
        {
            BufferingLogger.instance.info(LOG_PREFIX + "Closing Connections...");
        }
        this.bufferLock.lock();
        try
        {
            this.readPos = this.writePos = 0;
        }
        finally
        {
            this.bufferLock.unlock();
        }
        if (this.commHost != null)
        {
            if (BufferingLogger.instance.isLoggable(Level.INFO))
            {
                BufferingLogger.instance.info(LOG_PREFIX + "Closing socket...");
            }
            try
            {
                this.commHost.disconnect();
            }
            catch (CommException e) {
                e.printStackTrace();
            }
        }
        this.connected = false;
    }

    /**
     * Returns at once and marks the attempt done when no device was selected before start.
     * Otherwise it waits in 100 ms steps for connectRequested and makes one connect attempt per
     * request. While connected, it reads chunks into receiveBuffer, sleeping 10 ms when nothing
     * arrived and 1 s after a read error.
     */
    @Override
    public final void run()
    {
        if (BufferingLogger.instance.isLoggable(Level.INFO)) BufferingLogger.instance.info(LOG_PREFIX + "**************** RUN START ***********************");
        this.connectAttempted = false;
        this.connected = false;
        if (this.selectedDevice == null)
        {
            this.connectAttempted = true;
            return;
        }
        try
        {
            while (!this.isInterrupted())
            {
                if (!this.connectRequested)
                {
                    // waiting for connection request
                    Thread.sleep(100);
                }
                else
                {
                    // connection
                    this.connectRequested = false;
                    this.connected = false;
                    this.connectAttempted = false;
                    // The device is set again before each connect on the current commHost, which a
                    // later open may have replaced.
                    this.commHost.setUsbDevice(this.selectedDevice.getDevice(), null, 0);
                    try
                    {
                        if (BufferingLogger.instance.isLoggable(Level.INFO)) BufferingLogger.instance.info(LOG_PREFIX + "Trying to connect");
                        this.commHost.connect();
                        if (BufferingLogger.instance.isLoggable(Level.INFO)) BufferingLogger.instance.info(LOG_PREFIX + "Connect OK");
                        this.connected = true;
                    }
                    catch (Exception e)
                    {
                        if (BufferingLogger.instance.isLoggable(Level.SEVERE))
                        {
                            BufferingLogger.instance.severe(LOG_PREFIX + "Connection :" + e);
                        }
                    }
                    this.connectAttempted = true;
                    if (this.connected)
                    {
                        this.commHost.setRecvTimeout(500);
                        byte[] r;
                        while (!this.isInterrupted() && this.connected)
                        {
                            try
                            {
                                r = this.commHost.recvNonBlocking();
                                if (r != null && r.length > 0)
                                {
                                    if (BufferingLogger.instance.isLoggable(Level.FINE))
                                    {
                                        BufferingLogger.instance.fine(HexCodec.dump(0, r, 0, r.length));
                                    }
                                    else
                                    {
                                        if (BufferingLogger.instance.isLoggable(Level.INFO))
                                        {
                                            BufferingLogger.instance.info("recv() bytes received :" + r.length);
                                        }
                                    }
                                    try
                                    {
                                        this.bufferLock.lock();
                                        // Compaction happens only when the chunk would overflow
                                        // and some bytes are already consumed; with readPos 30000,
                                        // writePos 31900 and a 200-byte chunk, the 1900 unread
                                        // bytes move to index 0 and writePos becomes 1900 before
                                        // the copy.
                                        if (this.writePos + r.length > this.receiveBuffer.length && this.readPos > 0)
                                        {
                                            System.arraycopy(this.receiveBuffer, this.readPos, this.receiveBuffer, 0, this.writePos - this.readPos);
                                            this.writePos -= this.readPos;
                                            this.readPos = 0;
                                        }
                                        // If the buffer is still too full, only the bytes that fit
                                        // are kept and the rest are dropped with a log line; for
                                        // example, writePos 31900 with readPos 0 and a 200-byte
                                        // chunk keeps 100.
                                        final int count = Math.min(r.length, this.receiveBuffer.length - this.writePos);
                                        if (count < r.length)
                                        {
                                            BufferingLogger.instance.severe(LOG_PREFIX + "recv() buffer full, bytes dropped :" + (r.length - count));
                                        }
                                        System.arraycopy(r, 0, this.receiveBuffer, this.writePos, count);
                                        this.writePos += count;
                                    }
                                    finally
                                    {
                                        this.bufferLock.unlock();
                                    }
                                }
                                else
                                {
                                    HexCodec.sleep(10);
                                }
                            }
                            catch (Exception e)
                            {
                                BufferingLogger.instance.severe(LOG_PREFIX + ">> Exception: " + e);
                                HexCodec.sleep(1000);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            if (BufferingLogger.instance.isLoggable(Level.SEVERE))
            {
                BufferingLogger.instance.severe(LOG_PREFIX + ">> Exception: " + e);
                e.printStackTrace();
            }
        }
        // After the loop ends, the connection is closed and the references are nulled, so the next
        // open builds a new host.
        this.disconnectAndReset();

        // ensure resources have been freed
        this.commHost = null;
        this.selectedDevice = null;
        if (BufferingLogger.instance.isLoggable(Level.ALL)) BufferingLogger.instance.info(LOG_PREFIX + "**************** RUN END ***********************");
    }

    /**
     * Returns at once the first device whose upper-cased product name is S300, Q30 or Q25;
     * otherwise it returns the first device the library flags as PAX, or null if there is none.
     * Product names are read only on API 21 and later, where UsbDevice.getProductName exists, and
     * every device is logged at INFO with its interfaces.
     */
    private ICommUsbHost.IUsbDeviceInfo findPaxDevice()
    {
        final ArrayList<ICommUsbHost.IUsbDeviceInfo> devs = commHost.getPeerDevice();
        if (BufferingLogger.instance.isLoggable(Level.INFO)) BufferingLogger.instance.info(LOG_PREFIX + "getUSBDevice() + dev count = " + devs.size());
        ICommUsbHost.IUsbDeviceInfo rv = null;
        if (devs.size() != 0)
        {
            for (ICommUsbHost.IUsbDeviceInfo info : devs)
            {
                if (BufferingLogger.instance.isLoggable(Level.INFO))
                {
                    BufferingLogger.instance.info(LOG_PREFIX + "dName: " + info.getDevice().getDeviceName());
                    BufferingLogger.instance.info(LOG_PREFIX + "vid: " + info.getDevice().getVendorId());
                    BufferingLogger.instance.info(LOG_PREFIX + "pid: " + info.getDevice().getProductId());
                    BufferingLogger.instance.info("interface num = " + info.getDeviceInterfaces().size());
                    ArrayList<UsbInterface> lstUsbInterface = info.getDeviceInterfaces();
                    for (UsbInterface usbInterface : lstUsbInterface)
                    {
                        BufferingLogger.instance.info(LOG_PREFIX + "usbInterface-getInterfaceClass : " + usbInterface.getInterfaceClass());
                        BufferingLogger.instance.info(LOG_PREFIX + "usbInterface-getInterfaceSubclass : " + usbInterface.getInterfaceSubclass());
                        BufferingLogger.instance.info(LOG_PREFIX + "usbInterface-getInterfaceProtocol : " + usbInterface.getInterfaceProtocol());
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    if (info.getDevice().getProductName() != null)
                    {
                        if (info.getDevice().getProductName().toUpperCase().contentEquals("S300") ||
                                info.getDevice().getProductName().toUpperCase().contentEquals("Q30") ||
                                info.getDevice().getProductName().toUpperCase().contentEquals("Q25"))
                        {
                            return info;
                        }
                    }
                }
                if (rv == null && info.isPaxDevice()) rv = info;
            }
        }
        return rv;
    }

    /**
     * Creates a new receiver and broadcast intent on each call; the intent carries the same action
     * the filter listens for, so UsbManager's answer reaches this receiver.
     */
    private void registerPermissionReceiver()
    {
        permissionReceiver = new UsbPermissionReceiver4(this);
        IntentFilter filter = new IntentFilter(UsbPermissionReceiver4.ACTION);
        SylavexLib.context.registerReceiver(permissionReceiver, filter);
        permissionIntent = PendingIntent.getBroadcast(SylavexLib.context, 0, new Intent(UsbPermissionReceiver4.ACTION), 0);
    }

    /**
     * Returns true at once when permission is already held. Otherwise the request is sent while
     * this thread holds the receiver's monitor, and wait releases it, so onReceive's notify cannot
     * run before this thread is waiting. The result is read back from UsbManager rather than from
     * the broadcast. The receiver is registered without a handler, so onReceive runs on the main
     * thread, and this method must be called from another thread.
     */
    private static boolean requestUsbPermission(UsbDevice device)
    {
        boolean           result  = false;
        UsbManager        manager = (UsbManager) SylavexLib.context.getSystemService(Context.USB_SERVICE);

        if (manager.hasPermission(device))
        {
            BufferingLogger.instance.info(LOG_PREFIX + "permission already granted for USB device: " + device);
            SylavexLib.context.unregisterReceiver(permissionReceiver);
            result = true;
        }
        else
        {
            BufferingLogger.instance.info(LOG_PREFIX + "requesting permission for USB device: " + device);
            synchronized(permissionReceiver)
            {
                manager.requestPermission(device, permissionIntent);

                // An interrupt ends the wait early, and permission is then rechecked as usual.
                try { permissionReceiver.wait(); } catch(InterruptedException ignored) { }
            }

            SylavexLib.context.unregisterReceiver(permissionReceiver);
            result = manager.hasPermission(device);
        }

        return result;
    }
}
