package com.sylavex;

/**
 * Transaction types with explicit numeric codes. The codes now match declaration order, 0 to 27,
 * but they are set by hand, so a new constant needs its own unused code rather than relying on its
 * position.
 */
public enum TransactionType2 {
    /**
     * Code 0 is UNKNOWN; the named transaction types use 1 to 27.
     */
    UNKNOWN(0),
    /**
     * Debit transaction.
     */
    DEBIT(1),
    /**
     * Reversal of a Debit transaction.
     */
    REVERSAL_DEBIT(2),
    CREDIT(3),
    /**
     * Reversal of a Credit transaction.
     */
    REVERSAL_CREDIT(4),
    /**
     * Cash advance transaction.
     */
    CASH_ADVANCE(5),
    QUASI_CASH(6),
    /**
     * Initial reservation transaction.
     */
    INITIAL_RESERVATION(7),
    /**
     * Additional reservation transaction.
     */
    ADDITIONAL_RESERVATION(8),
    /**
     * One time reservation transaction.
     */
    ONE_TIME_RESERVATION(9),
    CLOSING_PAYMENT(10),
    COMPLEMENTARY_PAYMENT(11),
    PROPRIETARY(12),
    ADVICE_DEBIT(13),
    ADVICE_REFUND(14),
    ADVICE_REVERSAL(15),
    ADVICE_NONACHIEVED(16),
    AUTHORIZATION(17),
    DEBIT_DIFFERED(18),
    INFORMATION(19),
    NO_SHOW(20),
    COMPLEMENTARY_REFUND(21),
    REVERSAL_RESERVATION(22),
    BALANCE(23),
    REVERSAL_CASH_ADVANCE(24),
    BILLING(25),
    REVERSAL_BILLING(26),
    INITIALISATION_ADVICE(27);

    /**
     * Numeric code of the transaction type.
     */
    public int code;

    TransactionType2(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
