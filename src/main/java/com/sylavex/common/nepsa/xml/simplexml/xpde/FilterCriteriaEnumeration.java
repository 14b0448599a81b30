package com.sylavex.common.nepsa.xml.simplexml.xpde;

/**
 * Filter conditions with their wire values. toString() returns the wire value rather than the
 * constant name, so string concatenation and logging show "startsWith" for STARTS_WITH.
 */
public enum FilterCriteriaEnumeration {
  /**
   * Comparison filter based on the equals (=)
   */
  EQUALS("equals"),

  /**
   * Comparison filter based on the in search
   */
  IN("in"),

  /**
   * Filter based on the containment of character chains
   */
  CONTAINS("contains"),

  /**
   * Filter based on the starting comparison of the character chains of
   * characters
   */
  STARTS_WITH("startsWith"),

  /**
   * Comparison filter based on the consecutive comparison of the digits
   * defined with the stored data, until the first different
   */
  MATCH_BEGINING("matchBegining"),

  /**
   * Comparison filter based on a higher criterion
   */
  GREATER("greater"),

  /**
   * Comparison filter based on a larger or equal criterion
   */
  GREATER_OR_EQUAL("greaterOrEqual"),

  /**
   * Comparison filter based on a lower criterion
   */
  LESS("less"),

  /**
   * Comparison filter based on a lower or equal criterion
   */
  LESS_OR_EQUAL("lessOrEqual"),

  /**
   * Aggregation function min
   */
  MIN("min"),

  /**
   * Aggregation function max
   */
  MAX("max"),

  /**
   * Comparison filter based on the different criterion
   */
  DIFFERENT("different"),

  /**
   * Function of going up order
   */
  ASC_ORDER("ascOrder"),

  /**
   * Function of going down order
   */
  DESC_ORDER("descOrder"),

  /**
   * Function of aggregation
   */
  GROUP("group"),

  /**
   * Comparison filter based on the equals aggregation (=)
   */
  EQUALS_AFTER_GROUP("equalsAfterGroup"),

  /**
   * Comparison filter based on the different aggregation
   */
  DIFFERENT_AFTER_GROUP("differentAfterGroup"),

  /**
   * Comparison filter based on the in aggregation
   */
  IN_AFTER_GROUP("inAfterGroup");

  private final String value;

  /**
   * Constructs a new value instance.
   *
   * @param value
   *            The value of this enum value.
   */
  FilterCriteriaEnumeration(String value) {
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
  private static FilterCriteriaEnumeration findByValue(String value) {
    for (FilterCriteriaEnumeration e : values()) {
      // Exact, case-sensitive match, so "Equals" finds nothing. A null argument also returns null,
      // because equals(null) is false for every constant.
      if ( e.value.equals(value)) {
        return e;
      }
    }
    return null;
  }

  /**
   * With this override, name() is the only way to get identifiers such as "GREATER_OR_EQUAL".
   * Enum.valueOf expects that name, not the wire value.
   */
  @Override
  public final String toString() {
    return value;
  }
}
