package com.sylavex.common.nepsa.xml.simplexml.xpde;

/**
 * XPDE version
 */
public enum GenderTypeEnumeration {
  /**
   * Indicate that the person is a man
   */
  MAN("Man"),

  /**
   * Indicate that the person is a woman
   */
  WOMAN("Woman"),

  /**
   * Indicate that the person does not want to specify the gender
   */
  UNSPECIFIED("Unspecified");

  /**
   * There is no toString() override here, so toString() gives the constant name such as
   * "UNSPECIFIED", not "Unspecified".
   */
  private final String value;

  /**
   * Constructs a new value instance.
   *
   * @param value
   *            The value of this enum value.
   */
  GenderTypeEnumeration(String value) {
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
  private static GenderTypeEnumeration findByValue(String value) {
    for (GenderTypeEnumeration e : values()) {
      // Case-sensitive exact match. "man" or null returns null.
      if ( e.value.equals(value)) {
        return e;
      }
    }
    return null;
  }
}
