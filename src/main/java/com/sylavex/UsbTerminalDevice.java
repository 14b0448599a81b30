/*
 * Finds a supported payment terminal among the devices attached by USB and sorts known vendor and
 * product ids into five type groups. It also implements DeviceInfo for an Android host: the model
 * name decides whether the device id comes from the build serial or the secure Android id,
 * configuration values go through PreferenceStore with the held Context, and one boolean flag is
 * shared by setReady and isStopRequested. Many other getters return fixed defaults.
 */
package com.sylavex;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.provider.Settings;

import java.util.Date;
import java.util.Map;
import java.util.logging.Logger;

public class UsbTerminalDevice implements DeviceInfo {

    /**
     * Vendor and product ids are plain USB ids. findConnectedDevice tests vendor and product
     * separately, so any listed vendor with any listed product is accepted; vendorPosE with
     * productPosA passes there, yet none of the isType methods match that pair.
     */
    private final static int vendorPosA = 7531;
    private final static int productPosA = 260;
    private final static int vendorPosB = 1840;
    private final static int productPosB = 56506;
    private final static int productPosC = 4608;
    private final static int vendorPosC = 1504;
    private final static int productPosD = 12337;
    private final static int vendorPosD = 10355;
    private final static int vendorPosE = 4660;
    private final static int vendorPosF = 12216;
    private final static int productPosE = 8549;
    private final static int productPosF = 4353;
    private final static int productPosG = 257;

    private boolean ready;
    /**
     * Stays null after the no-argument constructor. getDeviceId, when the model is not FX100, and
     * the preference methods use it, so those need the Context constructor.
     */
    private Context context;
    private static String usbPermissionAction = "com.sylavex.mpos.USB_PERMISSION";


    /**
     * Returns null when the manager is null, when no device is attached, or when no device has a
     * listed vendor and product. A non-null manager also needs a non-null logger, because every
     * device found is logged.
     */
    public static UsbDevice findConnectedDevice(UsbManager usbManager, Logger logger) {
        if (usbManager != null) {
            Map<String, UsbDevice> listDevice = usbManager.getDeviceList();
            if (!listDevice.isEmpty()) {
                UsbDevice foundUsbDevice = null;
                for (Map.Entry<String, UsbDevice> entry : listDevice.entrySet()) {
                    UsbDevice usbDevice = entry.getValue();
                    logger.info("Found connected device: key=" + entry.getKey());
                    logger.info("Found connected device: name=" + usbDevice.getDeviceName() + ", vendorId=" + usbDevice.getVendorId() + ", productId=" + usbDevice.getProductId());
                    if (usbDevice.getVendorId() == vendorPosA || usbDevice.getVendorId() == vendorPosB || usbDevice.getVendorId() == vendorPosC || usbDevice.getVendorId() == vendorPosD || usbDevice.getVendorId() == vendorPosE || usbDevice.getVendorId() == vendorPosF) {
                        logger.info("Recognized vendor");
                        if (usbDevice.getProductId() == productPosA || usbDevice.getProductId() == productPosB || usbDevice.getProductId() == productPosC || usbDevice.getProductId() == productPosD || usbDevice.getProductId() == productPosE || usbDevice.getProductId() == productPosF || usbDevice.getProductId() == productPosG) {
                            // Example: a Q20 listed first and a second recognized device listed
                            // after it; the Q20 is stored, and the second device is returned once
                            // the loop reaches it, so map order does not matter.
                            logger.info("Recognized product " + usbDevice.getProductId() + " " + usbDevice.getVendorId());
                            // Any other recognized device is returned at once; a Q20 is only kept as fallback
                            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) || (usbDevice.getProductName() == null) || (!usbDevice.getProductName().toUpperCase().equals("Q20"))) {
                                //Q20 not found
                                return usbDevice;
                            }
                            // The product-name check is skipped below Lollipop because the &&
                            // short-circuits before getProductName is called. If several Q20
                            // devices are attached, the last one seen in the loop is returned.
                            foundUsbDevice = usbDevice;
                        } else {
                            logger.info("Unknown ProductId");
                        }
                    } else {
                        logger.info("Unknown VendorId");
                    }
                }
                //Q20 found, or null
                return foundUsbDevice;
            } else {
                logger.info("No USB device connected");
                return null;
            }
        } else {
            logger.info("USB manager is null");
            return null;
        }
    }

    /**
     * True only for vendor A or B paired with product B; isTypeTwo is the same test with product
     * A, so the two never match the same device.
     */
    public static boolean isTypeOne(UsbDevice usbDevice) {
        if (usbDevice.getVendorId() == vendorPosA || usbDevice.getVendorId() == vendorPosB) {
            if (usbDevice.getProductId() == productPosB) return true;
        }
        return false;
    }

    public static boolean isTypeTwo(UsbDevice usbDevice) {
        if (usbDevice.getVendorId() == vendorPosA || usbDevice.getVendorId() == vendorPosB) {
            if (usbDevice.getProductId() == productPosA) return true;
        }
        return false;
    }

    /**
     * Either vendor C or D with either product C or D; all four pairs match.
     */
    public static boolean isTypeThree(UsbDevice usbDevice) {
        if (usbDevice.getVendorId() == vendorPosC || usbDevice.getVendorId() == vendorPosD) {
            if (usbDevice.getProductId() == productPosC || usbDevice.getProductId() == productPosD) return true;
        }
        return false;
    }

    public static boolean isTypeFour(UsbDevice usbDevice) {
        if (usbDevice.getVendorId() == vendorPosF) {
            if (usbDevice.getProductId() == productPosE || usbDevice.getProductId() == productPosF)
                return true;
        }
        return false;
    }

    /**
     * Needs one exact pair, vendor E with product G. Vendor E with any other product fails every
     * type check.
     */
    public static boolean isTypeFive(UsbDevice usbDevice) {
        if (usbDevice.getVendorId() == vendorPosE && usbDevice.getProductId() == productPosG) {
                return true;
        }
        return false;
    }

    public UsbTerminalDevice() { }
    public UsbTerminalDevice(Context context) { this.context = context; }

    /**
     * Fixed defaults that ignore device state. getResponse gives a new empty array rather than
     * null.
     */
    public int getMode() { return 0;}
    public boolean isOnline() { return false; }
    public boolean isBusy() { return false; }
    public boolean isConnected() { return false; }
    public byte[] getResponse() { return new byte[0]; }
    public String getLabel() { return null; }
    public int getTimeout() { return 0; }
    public int getRetryCount() { return 0; }
    public int getBaudRate() { return 0; }
    public int getVersionCode() { return 0; }
    public int getMaxAmount() { return 0; }
    public int getMinAmount() { return 0; }
    public int getSlotCount() { return 0; }
    public boolean isEnabled() { return false; }
    public int getBatteryLevel() { return 0; }
    public int getSignalStrength() { return 0; }
    public String getFirmwareName() { return null; }
    public int getErrorCode() { return 0; }
    public void open() { }
    public void close() { }

    /**
     * Built on getModelName, so any Build.MODEL starting with "FX100" takes the serial branch.
     */
    @Override
    public String getDeviceId() {
        // FX100 terminals are identified by their serial number
        return (getModelName().contentEquals("FX100")) ? Build.SERIAL : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getSerialNumber() { return null; }
    public String getManufacturer() { return null; }
    public String getProductName() { return null; }
    public String getSoftwareVersion() { return null; }

    @Override
    public String getModelName() {
        // A prefix test, so a model such as "FX100-2" also maps to "FX100". A null model maps to
        // "Android".
        return (Build.MODEL!=null && Build.MODEL.startsWith("FX100")) ? "FX100" : "Android";
    }

    @Override
    public void setReady(boolean b) { ready = b; }
    /**
     * Returns the flag set by setReady, which starts false; setReady(true) makes this report a
     * stop request.
     */
    @Override
    public boolean isStopRequested() { return ready; }
    public void reset() { }

    @Override
    public String getCfgValue(String key, String value) {
        // Passes the key and value unchanged to PreferenceStore, together with the held Context.
        return PreferenceStore.getPreference(context, key, value);
    }

    public void writePreference(String key, String value) {
        PreferenceStore.putPreference(context, key, value);
    }

    /**
     * Always throws, so a caller must catch it to go on without a printer.
     */
    @Override
    public int checkPrinter() throws Exception { throw new Exception("Ignore No Printer"); }
    public boolean isCardPresent() {return false; }
    public boolean isPinRequired() { return false; }
    public int getAmountCents() { return 0; }
    public String getCurrencyCode() { return null; }
    public boolean isTransactionOpen() { return false; }
    public Date getLastTransactionDate() { return null; }

    public String getLastReceipt() { return null; }

    /**
     * Same value as getDeviceId, so it follows the same FX100 rule.
     */
    @Override
    public String getTerminalId() { return getDeviceId(); }
    /**
     * A new 5-byte array is built on each call, so a caller that changes it does not affect later
     * calls.
     */
    @Override
    public byte[] getDeviceMask() { return new byte[5]; }
}
