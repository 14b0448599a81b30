/*
 * Implements DeviceInfo for a plain Android device. The identity methods read Android Build and
 * Settings values, and configuration reads and writes go to PreferenceStore through the stored
 * Context. Most hardware, printer and battery queries return fixed zero, false, null or empty
 * values. checkPrinter always throws an Exception with the message "Ignore No Printer", which
 * TicketPrinter.showPrintError recognises and returns from without showing anything. The Context
 * given to the constructor must stay usable for getDeviceId and the preference methods.
 */
package com.sylavex;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Date;

public final class AndroidPosDevice implements DeviceInfo {

    private Context context;
    private boolean debugMode;
    private boolean ready;

    public AndroidPosDevice(final Context context)
    {
        this.context = context;
    }
    /**
     * Devices that getModelName reports as FX100 use Build.SERIAL. All others use the Secure
     * ANDROID_ID read through the context's content resolver.
     */
    @Override
    public String getDeviceId() {
        String deviceId = "";
        if (getModelName().contentEquals("FX100")) {
             deviceId = Build.SERIAL;
        } else {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    public String getHardwareVersion() {
        return null;
    }

    public String getFirmwareVersion() {
        return null;
    }

    public String getOsBuild() {
        return null;
    }

    public String getKernelVersion() {
        return null;
    }

    public String getBootloaderVersion() {
        return null;
    }

    /**
     * Any Build.MODEL starting with "FX100", including longer strings with that prefix, maps to
     * "FX100". A null or any other model maps to "Android".
     */
    @Override
    public String getModelName() {
        String model = null;

        String androidDeviceModel = Build.MODEL;
        if (androidDeviceModel != null && androidDeviceModel.startsWith("FX100")) {
            model = "FX100";
        } else {
            model = "Android";
        }

        return model;
    }

    public int getMaxPrintLines() {
        return 0;
    }

    public int getPrinterDensity() {
        return 0;
    }

    public int getFontSize() {
        return 0;
    }

    public boolean isCharging() {
        return false;
    }

    public int getBatteryLevel() {
        return 0;
    }

    public int getSignalStrength() {
        return 0;
    }

    public boolean isSecureBoot() {
        return false;
    }

    public boolean isRooted() {
        return false;
    }

    /**
     * A new empty array on each call, so callers get no key bytes.
     */
    public byte[] getDeviceKey() {
        return new byte[0];
    }

    public int getRetryCount() {
        return 0;
    }

    public int getTimeoutSeconds() {
        return 0;
    }

    public int getKeyIndex() {
        return 0;
    }

    public void setDebugMode(final boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public int getMajorVersion() {
        return 0;
    }

    public int getMinorVersion() {
        return 0;
    }

    public String getManufacturer() {
        return null;
    }

    @Override
    public String getCfgValue(final String key, final String defValue) {
        return PreferenceStore.getPreference(context, key, defValue);
    }

    public void writePreference(final String key, final String value) {
        PreferenceStore.putPreference(context, key, value);
    }

    public int getPrinterStatus() {
        return 0;
    }

    public boolean isPrinterPresent() {
        return false;
    }

    @Override
    public int checkPrinter() throws Exception {
        throw new Exception("Ignore No Printer");
    }

    public void cancelPrint() {

    }

    public void resetPrinter() {

    }

    public boolean isPaperLoaded() {
        return false;
    }

    public boolean isCoverClosed() {
        return false;
    }

    public int getPaperLevel() {
        return 0;
    }

    public int getHeadTemperature() {
        return 0;
    }

    public void onSessionEnd() {

    }

    public boolean isPrinterOnline() {
        return false;
    }

    public Date getLastUpdate() {
        return null;
    }

    public String getCarrierName() {
        return null;
    }

    @Override
    public String getSerialNumber() {
        return null;
    }

    /**
     * Same value as getDeviceId, so it follows the FX100 rule of that method.
     */
    @Override
    public String getTerminalId() {
        return getDeviceId();
    }

    /**
     * A fresh five-byte array of zeros on each call, so a caller's changes do not carry over to
     * the next call.
     */
    @Override
    public byte[] getDeviceMask() {
        return new byte[5];
    }

    @Override
    public void setReady(final boolean ready) {
        this.ready = ready;
    }

    /**
     * Reports the flag last passed to setReady. It is false until setReady(true) is called.
     */
    @Override
    public boolean isStopRequested() {
        return ready;
    }
}
