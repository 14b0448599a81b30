/*
 * Receives the USB permission answer broadcast, logs whether access was granted, and wakes the
 * thread blocked in PaxUsbThread.requestUsbPermission by notifying on itself. That thread reads
 * the actual grant back from UsbManager.
 */
package com.sylavex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

final class UsbPermissionReceiver4 extends BroadcastReceiver
{
    /**
     * Used both in the intent filter and in the pending intent, so the answer UsbManager sends
     * back matches this receiver.
     */
    static final String	ACTION = "com.sylavex.mpos.USB_PERMISSION";

    private PaxUsbThread owner;
    UsbPermissionReceiver4(PaxUsbThread owner)
    {
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();

        if (action.equals(ACTION))
        {
            // notify needs this object's monitor, the same one the waiting thread holds around its
            // request.
            synchronized (this)
            {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                {
                    BufferingLogger.instance.info("[USB PAX THREAD] permission granted for USB device: " + device);
                }
                else
                {
                    BufferingLogger.instance.info("[USB PAX THREAD] permission denied for USB device: " + device);
                }

                notify();
            }
        }
    }
}
