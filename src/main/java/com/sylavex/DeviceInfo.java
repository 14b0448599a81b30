package com.sylavex;

/**
 * The device the library runs on, as the clients and transaction flows use it
 * (implemented by UsbTerminalDevice and AndroidPosDevice).
 */
public interface DeviceInfo {
    String getDeviceId();

    String getModelName();

    String getSerialNumber();

    String getTerminalId();

    /** Mask OR-ed into the TVR when deciding whether authorisation is mandatory. */
    byte[] getDeviceMask();

    /** Configuration value stored under key, or defValue. */
    String getCfgValue(String key, String defValue);

    /** false while a transaction runs; abort() sets it back to true. */
    void setReady(boolean ready);

    /** true once the running transaction has been aborted (the device is ready again). */
    boolean isStopRequested();

    /** 0 when the printer is ready; throws with the reason otherwise. */
    int checkPrinter() throws Exception;
}
