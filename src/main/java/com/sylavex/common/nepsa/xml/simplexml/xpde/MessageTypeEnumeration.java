package com.sylavex.common.nepsa.xml.simplexml.xpde;

/**
 * Message types with their wire values. toString() is overridden to return the wire value, so "" +
 * DEBIT_DIFFERED gives "Debit_Differed", not the constant name.
 */
public enum MessageTypeEnumeration {
  /**
   * The Debit message is sent to request a debit of the Payment System related to the payment medium given
   */
  DEBIT("Debit"),

  /**
   * The Debit differed message is sent to request a differed debit of the Payment System related to the payment medium given
   */
  DEBIT_DIFFERED("Debit_Differed"),

  /**
   * The Refund message is sent to request a credit on the Payment System related to the payment medium given
   */
  REFUND("Refund"),

  /**
   * The Reversal message is sent to request the reversal of a previous transaction
   */
  REVERSAL("Reversal"),

  /**
   * This message allows to initiate a reservation for a specific amount.
   */
  INITIAL_RESERVATION("InitialReservation"),

  /**
   * This message allows an additional reservation to be made.
   */
  ADDITIONAL_RESERVATION("AdditionalReservation"),

  /**
   * This message allows a one-time reservation to be made.
   */
  ONE_TIME_RESERVATION("OneTimeReservation"),

  /**
   * This message allows closing a reservation for a specific amount.
   */
  CLOSING_PAYMENT("ClosingPayment"),

  /**
   * This message allows requesting a supplementary financial transaction linked to a primary transaction.
   */
  COMPLEMENTARY_PAYMENT("ComplementaryPayment"),

  /**
   * This message allows reprinting a previous transaction
   */
  REPRINT("Reprint"),

  /**
   * This message allows remote configuration of parameters
   */
  REMOTE_PARAMETERIZATION("RemoteParameterization"),

  /**
   * This message allows closing a session of the EPTE
   */
  CLOSURE("Closure"),

  /**
   * This message allows to reconcile a list of transactions
   */
  RECONCILIATION("Reconciliation"),

  /**
   * This message allows requesting a report
   */
  REPORT("Report"),

  /**
   * This message allows the consultation of the list of transactions
   */
  TRANSACTION_LIST("TransactionList"),

  /**
   * This message allows requesting loyalty operations
   */
  LOYALTY("Loyalty"),

  /**
   * This message allows requesting system information
   */
  SYSTEM("System"),

  /**
   * This message allows opening a session
   */
  LOGIN("Login"),

  /**
   * This message allows closing a session
   */
  LOGOUT("Logout"),

  /**
   * This message allows to obtain the list of data of a view.
   */
  GET_DATA("GetData"),

  /**
   * This message allows to save the list of data of a view.
   */
  SET_DATA("SetData"),

  /**
   * This message allows to create the list of data of a view.
   */
  CREATE_DATA("CreateData"),

  /**
   * This message allows to request a shutdown
   */
  SHUTDOWN("Shutdown"),

  /**
   * This message allows to reprint the last transaction
   */
  REPRINT_LAST_TRS("ReprintLastTrs"),

  /**
   * This message reports an error
   */
  ERROR("Error");

  private final String value;

  /**
   * Constructs a new value instance.
   *
   * @param value
   *            The value of this enum value.
   */
  MessageTypeEnumeration(String value) {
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
  private static MessageTypeEnumeration findByValue(String value) {
    for (MessageTypeEnumeration e : values()) {
      // Case-sensitive exact match against the wire value. "GetData" finds GET_DATA, while
      // "getdata", "GET_DATA" and null all return null.
      if ( e.value.equals(value)) {
        return e;
      }
    }
    return null;
  }

  /**
   * With this override, name() is the only way to get identifiers such as "REPRINT_LAST_TRS".
   * Enum.valueOf("GetData") throws IllegalArgumentException because it expects the name.
   */
  @Override
  public final String toString() {
    return value;
  }
}
