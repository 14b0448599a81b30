package com.sylavex;

/**
 * Type of the unused PaymentTransaction.options field; no caller reads any member.
 */
public final class TransactionOptions {
}
