package com.sylavex;

/**
 * PaymentTransaction.paymentType values. The request builders send the message type
 * XpdeRequestBuilder.toMessageTypeName(paymentType - 1), so FOR_MODE_n (the constructor's type n)
 * is n + 1: 2 debit, 3 refund, 4 reversal, 5 deferred debit, 6 initial reservation, 9 closing.
 */
public final class PaymentTypes {
    public static final int DEFAULT = 0;
    public static final int FOR_MODE_1 = 2;
    public static final int FOR_MODE_2 = 3;
    public static final int FOR_MODE_3 = 4;
    public static final int FOR_MODE_4 = 5;
    public static final int FOR_MODE_5 = 6;
    public static final int FOR_MODE_8 = 9;

    /** Debit: the reader may offer it as a deferred debit (MPosClient). */
    public static final int DIFFERED_DEBIT = FOR_MODE_1;
    /** Capture of a reservation (initial reservation message). */
    public static final int RESERVATION = FOR_MODE_5;
    /** Debit that follows a reservation (NO SHOW, additional invoice): keyed by its reference. */
    public static final int RESERVATION_FOLLOW_UP = FOR_MODE_1;
    /** Void and refund, which may ask for the STAN of the original transaction. */
    public static final int STAN_ENTRY = FOR_MODE_3;
    public static final int STAN_ENTRY_SECOND = FOR_MODE_2;
    public static final int PROCESSING_MODE = FOR_MODE_5;
    /** Credit and debit, authorised right after the open step in the scan flow. */
    public static final int TYPE_C = FOR_MODE_2;
    public static final int TYPE_D = FOR_MODE_1;

    private PaymentTypes() {
    }
}
