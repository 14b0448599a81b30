package com.sylavex.common.nepsa.xml.simplexml.xpde;

/**
 * XPDE version
 */
public enum MeanOfPaymentTypeEnumeration {
  /**
   * payment instrument of type card.
   */
  CARD("Card"),

  /**
   * payment instrument of type cheque.
   */
  CHEQUE("Cheque"),

  /**
   * payment instrument of type mobile.
   */
  MOBILE("Mobile"),

  /**
   * EFT (Electronic Fund Transfer) payment instrument of type SBAN
   */
  SBAN("SBAN"),

  /**
   * EFT (Electronic Fund Transfer) payment instrument of type BBAN
   */
  BBAN("BBAN");

  /**
   * There is no toString() override, so toString() returns the constant name. For CARD that is
   * "CARD", while the wire value is "Card"; SBAN and BBAN are the same either way.
   */
  private final String value;

  /**
   * Constructs a new value instance.
   *
   * @param value
   *            The value of this enum value.
   */
  MeanOfPaymentTypeEnumeration(String value) {
    this.value = value;
  }

  /**
   * Returns the value of this enum value.
   *
   * @return The value of this enum value.
   */
  private String getValue() {
    return value;
  }

  /**
   * Finds the enum value for the given value.
   *
   * @param value
   *            The value.
   *
   * @return The enum value or <code>null</code>, if no enum value for the given value exists.
   */
  private static MeanOfPaymentTypeEnumeration findByValue(String value) {
    for (MeanOfPaymentTypeEnumeration e : values()) {
      // Case-sensitive exact match. "card" or null returns null.
      if ( e.value.equals(value)) {
        return e;
      }
    }
    return null;
  }

}
