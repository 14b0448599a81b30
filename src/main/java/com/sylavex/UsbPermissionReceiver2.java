/*
 * Handles only the "com.sylavex.mpos.USB_PERMISSION" broadcast. It logs whether permission was
 * granted for the UsbDevice in the "device" extra, then wakes one thread waiting on this
 * receiver's monitor.
 */
package com.sylavex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.sylavex.mpos.controller.MPosClient;

public final class UsbPermissionReceiver2 extends BroadcastReceiver {

    private MPosClient client;
    public UsbPermissionReceiver2(MPosClient client) {

    }

    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!action.equals("com.sylavex.mpos.USB_PERMISSION")) {
            return;
        }
        synchronized (this) {
            UsbDevice device = intent.getParcelableExtra("device");
            if (intent.getBooleanExtra("permission", false)) {
                MPosClient.getLogger().info("permission granted for USB device: " + device);
            } else {
                MPosClient.getLogger().info("permission denied for USB device: " + device);
            }
            // notify() requires holding this object's monitor, which the synchronized block
            // provides. A thread must already be in wait() on the same receiver to be woken.
            notify();
        }
    }
}
