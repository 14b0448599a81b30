package com.sylavex;

/**
 * Identifies the typology of the receipt.
 */
public enum ReceiptType {
    /**
     * The codes 0 to 6 follow declaration order, so ordinal() equals code here as well.
     */
    UNKNOWN            (0x00),
    MERCHANT           (0x01),
    CUSTOMER           (0x02),
    MERCHANT_REPRINT   (0x03),
    CUSTOMER_REPRINT   (0x04),
    CUSTOMER_HANDWRITTEN   (0x05),
    SMS_TICKET         (0x06);

    /**
     * Numeric code.
     */
    public int code;

    ReceiptType(int code) {
        this.code = code;
    }

    /**
     * Gets the code.
     *
     * @return the code
     */
    public final int getCode() {
        return code;
    }
}
