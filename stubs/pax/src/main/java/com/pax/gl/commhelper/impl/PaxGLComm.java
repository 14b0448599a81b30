/*
 * Stand-in for the PAX USB communication library's PaxGLComm (com.pax.gl.commhelper.impl), which no
 * registry serves: the factory of the USB host link that PaxUsbThread uses, written here over
 * Android's USB API (UsbManager, UsbDeviceConnection bulk transfers). Only the members PaxUsbThread
 * calls.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Gives a USB host link written over Android's USB API: getInstance keeps one shared instance and
 * replaces it when called with a different Context, and createUsbHost wraps that context's
 * UsbManager. In the host, setUsbDevice keeps only the device and the start index and ignores the
 * usbInterface argument. connect then closes any earlier link and claims the first interface from
 * that index that has both a bulk IN and a bulk OUT endpoint. send writes in pieces of at most
 * 16384 bytes with a 3000 ms timeout each, and recvNonBlocking makes one bulk IN transfer, with
 * 500 ms as the default wait.
 */
public final class PaxGLComm {
    private static PaxGLComm instance;
    private final Context context;

    private PaxGLComm(Context context) {
        this.context = context;
    }

    public static synchronized PaxGLComm getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new PaxGLComm(context);
        }
        return instance;
    }

    public ICommUsbHost createUsbHost() {
        return new UsbHost((UsbManager) context.getSystemService(Context.USB_SERVICE));
    }

    /**
     * The terminals that the project hands to this library (UsbCardReaderClient answers "USB_PAX"
     * for them): vendor 12216 with product 8549 or 4353, and vendor 4660 with product 257.
     */
    static boolean isPaxDevice(UsbDevice device) {
        int vendor = device.getVendorId();
        int product = device.getProductId();
        return (vendor == 12216 && (product == 8549 || product == 4353)) || (vendor == 4660 && product == 257);
    }

    private static final class DeviceInfo implements ICommUsbHost.IUsbDeviceInfo {
        private final UsbDevice device;

        DeviceInfo(UsbDevice device) {
            this.device = device;
        }

        @Override
        public UsbDevice getDevice() {
            return device;
        }

        @Override
        public ArrayList<UsbInterface> getDeviceInterfaces() {
            ArrayList<UsbInterface> list = new ArrayList<UsbInterface>();
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                list.add(device.getInterface(i));
            }
            return list;
        }

        @Override
        public boolean isPaxDevice() {
            return PaxGLComm.isPaxDevice(device);
        }
    }

    private static final class UsbHost implements ICommUsbHost {
        private static final int SEND_TIMEOUT_MS = 3000;
        private static final int MAX_TRANSFER = 16384;

        private final UsbManager manager;
        private UsbDevice device;
        private int interfaceIndex;
        private volatile UsbDeviceConnection connection;
        private UsbInterface claimed;
        private UsbEndpoint in;
        private UsbEndpoint out;
        private int recvTimeout = 500;

        UsbHost(UsbManager manager) {
            this.manager = manager;
        }

        @Override
        public ArrayList<IUsbDeviceInfo> getPeerDevice() {
            ArrayList<IUsbDeviceInfo> list = new ArrayList<IUsbDeviceInfo>();
            for (UsbDevice d : manager.getDeviceList().values()) {
                list.add(new DeviceInfo(d));
            }
            return list;
        }

        @Override
        public void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int interfaceIndex) {
            this.device = device;
            this.interfaceIndex = interfaceIndex;
        }

        /** Sets in and out from the interface's bulk endpoints; true when it has both. */
        private boolean takeBulkEndpoints(UsbInterface intf) {
            in = null;
            out = null;
            for (int i = 0; i < intf.getEndpointCount(); i++) {
                UsbEndpoint e = intf.getEndpoint(i);
                if (e.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (e.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = e;
                } else {
                    out = e;
                }
            }
            return in != null && out != null;
        }

        @Override
        public synchronized void connect() throws CommException {
            if (device == null) {
                throw new CommException("no USB device set");
            }
            disconnect();
            UsbInterface intf = null;
            for (int i = interfaceIndex; i < device.getInterfaceCount() && intf == null; i++) {
                if (takeBulkEndpoints(device.getInterface(i))) {
                    intf = device.getInterface(i);
                }
            }
            if (intf == null) {
                throw new CommException("no bulk interface on " + device.getDeviceName());
            }
            UsbDeviceConnection c = manager.openDevice(device);
            if (c == null) {
                throw new CommException("cannot open " + device.getDeviceName());
            }
            if (!c.claimInterface(intf, true)) {
                c.close();
                throw new CommException("cannot claim interface " + intf.getId());
            }
            claimed = intf;
            connection = c;
        }

        @Override
        public synchronized void disconnect() throws CommException {
            UsbDeviceConnection c = connection;
            connection = null;
            if (c != null) {
                c.releaseInterface(claimed);
                c.close();
            }
        }

        @Override
        public void send(byte[] data) throws CommException {
            UsbDeviceConnection c = connection;
            if (c == null) {
                throw new CommException("not connected");
            }
            int sent = 0;
            while (sent < data.length) {
                int n = c.bulkTransfer(out, data, sent, Math.min(MAX_TRANSFER, data.length - sent), SEND_TIMEOUT_MS);
                if (n < 0) {
                    throw new CommException("bulk OUT transfer failed after " + sent + " bytes");
                }
                sent += n;
            }
        }

        @Override
        public void setRecvTimeout(int timeoutMs) {
            recvTimeout = timeoutMs;
        }

        @Override
        public byte[] recvNonBlocking() throws CommException {
            UsbDeviceConnection c = connection;
            if (c == null) {
                throw new CommException("not connected");
            }
            byte[] buffer = new byte[MAX_TRANSFER];
            // bulkTransfer gives -1 both on a timeout and on an error: both read as nothing received.
            int n = c.bulkTransfer(in, buffer, buffer.length, recvTimeout);
            return n > 0 ? Arrays.copyOf(buffer, n) : new byte[0];
        }
    }
}
