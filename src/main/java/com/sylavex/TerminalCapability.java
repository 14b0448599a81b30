package com.sylavex;

/**
 * Describes the way a POI can interact with its user.
 */
public enum TerminalCapability {
    /**
     * The codes run from 0 to 3 in declaration order, so ordinal() equals code for every constant.
     */
    UNKNOWN        (0x00),
    MENU_CAPABLE   (0x01),
    KEY_ENTRY_CAPABLE  (0x02),
    DISPLAY_TEXT_CAPABLE (0x03);

    /**
     * Numeric code.
     */
    public int code;

    TerminalCapability(int code) {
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
