/*
 * Wakes the thread blocked in requestUsbPermission when the USB permission broadcast arrives. It
 * logs whether permission was granted, then calls notify on its own monitor, which is the object
 * that thread waits on.
 */
package com.sylavex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

final class UsbPermissionReceiver3 extends BroadcastReceiver {

    private UsbCardReaderClient reader;

    UsbPermissionReceiver3(UsbCardReaderClient reader) {
    }

    /**
     * Other actions are ignored; the waiting thread, not this method, decides the outcome by
     * checking UsbManager.hasPermission again.
     */
    public final void onReceive(Context context, Intent intent) {
        String action;
        action = intent.getAction();
        if (action.equals("com.sylavex.mpos.USB_PERMISSION")) {
            synchronized (this) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    BufferingLogger.instance.info("permission granted for USB device: " + usbDevice);
                } else {
                    BufferingLogger.instance.info("permission denied for USB device: " + usbDevice);
                }
                notify();
            }
        }
    }
}
