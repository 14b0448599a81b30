/*
 * Stand-in for the PAX USB communication library's ICommUsbHost (com.pax.gl.commhelper), which no
 * registry serves: a USB host link to a terminal, with the members PaxUsbThread calls. Implemented
 * over Android's USB API by PaxGLComm.
 */
package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.pax.gl.commhelper.exception.CommException;

import java.util.ArrayList;

public interface ICommUsbHost {

    /** One attached USB device. */
    interface IUsbDeviceInfo {
        UsbDevice getDevice();

        ArrayList<UsbInterface> getDeviceInterfaces();

        /** Whether the device is one of the terminals that the library serves. */
        boolean isPaxDevice();
    }

    /** The devices attached now. */
    ArrayList<IUsbDeviceInfo> getPeerDevice();

    /**
     * Selects the device to connect to. With usbInterface null, connect uses the first interface
     * from interfaceIndex on that has a bulk IN and a bulk OUT endpoint.
     */
    void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int interfaceIndex);

    void connect() throws CommException;

    void disconnect() throws CommException;

    /** Writes all of data to the bulk OUT endpoint. */
    void send(byte[] data) throws CommException;

    /** How long recvNonBlocking waits for the next transfer, in ms. */
    void setRecvTimeout(int timeoutMs);

    /** The bytes of the next bulk IN transfer, or an empty array when none came within the receive timeout. */
    byte[] recvNonBlocking() throws CommException;
}
