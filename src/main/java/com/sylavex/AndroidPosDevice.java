package com.sylavex;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Date;

/**
 * Most getters return fixed values such as null, 0, false or an empty array, so callers must not
 * treat them as real device state.
 */
public final class AndroidPosDevice implements TerminalInfo {

    private Context context;
    private boolean debugMode;

    public AndroidPosDevice(final Context context)
    {
        this.context = context;
    }
    @Override
    public String getDeviceId() {
        String deviceId = "";
        // On FX100 the hardware serial is used. Other devices use the ANDROID_ID setting.
        if (getModel().contentEquals("FX100")) {
             deviceId = Build.SERIAL;
        } else {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    @Override
    public String getHardwareVersion() {
        return null;
    }

    @Override
    public String getFirmwareVersion() {
        return null;
    }

    @Override
    public String getOsBuild() {
        return null;
    }

    @Override
    public String getKernelVersion() {
        return null;
    }

    @Override
    public String getBootloaderVersion() {
        return null;
    }

    @Override
    public String getModel() {
        String model = null;

        String androidDeviceModel = Build.MODEL;
        // startsWith makes model names that begin with "FX100" count as FX100. A null model counts
        // as "Android".
        if (androidDeviceModel != null && androidDeviceModel.startsWith("FX100")) {
            model = "FX100";
        } else {
            model = "Android";
        }

        return model;
    }

    @Override
    public int getMaxPrintLines() {
        return 0;
    }

    @Override
    public int getPrinterDensity() {
        return 0;
    }

    @Override
    public int getFontSize() {
        return 0;
    }

    @Override
    public boolean isCharging() {
        return false;
    }

    @Override
    public int getBatteryLevel() {
        return 0;
    }

    @Override
    public int getSignalStrength() {
        return 0;
    }

    @Override
    public boolean isSecureBoot() {
        return false;
    }

    @Override
    public boolean isRooted() {
        return false;
    }

    @Override
    public byte[] getDeviceKey() {
        return new byte[0];
    }

    @Override
    public int getRetryCount() {
        return 0;
    }

    @Override
    public int getTimeoutSeconds() {
        return 0;
    }

    @Override
    public int getKeyIndex() {
        return 0;
    }

    @Override
    public void setDebugMode(final boolean debugMode) {
        this.debugMode = debugMode;
    }

    @Override
    public boolean isDebugMode() {
        return debugMode;
    }

    @Override
    public int getMajorVersion() {
        return 0;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public String getManufacturer() {
        return null;
    }

    @Override
    public String readPreference(final String key, final String defValue) {
        return PreferenceStore.getPreference(context, key, defValue);
    }

    @Override
    public void writePreference(final String key, final String value) {
        PreferenceStore.putPreference(context, key, value);
    }

    @Override
    public int getPrinterStatus() {
        return 0;
    }

    @Override
    public boolean isPrinterPresent() {
        return false;
    }

    @Override
    public int checkPrinter() throws Exception {
        // TicketPrinter.showPrintError matches this exact message and returns without showing
        // anything, so the two texts must stay identical.
        throw new Exception("Ignore No Printer");
    }

    @Override
    public void cancelPrint() {

    }

    @Override
    public void resetPrinter() {

    }

    @Override
    public boolean isPaperLoaded() {
        return false;
    }

    @Override
    public boolean isCoverClosed() {
        return false;
    }

    @Override
    public int getPaperLevel() {
        return 0;
    }

    @Override
    public int getHeadTemperature() {
        return 0;
    }

    @Override
    public void onSessionEnd() {

    }

    @Override
    public boolean isPrinterOnline() {
        return false;
    }

    @Override
    public Date getLastUpdate() {
        return null;
    }

    @Override
    public String getCarrierName() {
        return null;
    }


}
