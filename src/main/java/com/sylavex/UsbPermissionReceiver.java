/*
 * Handles the USB permission broadcast by logging whether access was granted, then waking a thread
 * that waits on this receiver.
 */
package com.sylavex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.sylavex.common.client.helper.NepClientHelper;

public final class UsbPermissionReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action.equals("com.sylavex.mpos.USB_PERMISSION")) {
            synchronized (this) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                // A missing grant flag counts as denied, because the default passed is false.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    NepClientHelper.getLogger().info("permission granted for USB device: " + device);
                } else {
                    NepClientHelper.getLogger().info("permission denied for USB device: " + device);
                }
                // Runs on both outcomes and wakes at most one thread blocked in wait() on this
                // same object. notify needs the monitor, which the synchronized block holds.
                this.notify();
            }
        }

    }

}
