package com.sylavex;

/**
 * Kind of confirmation AbstractTransaction.reversalRefundConfirmation asks for, indexed by
 * paymentType - 1: 4 for a refund (credit question), 5 for a reversal (void question), 0 otherwise.
 */
public final class PaymentTypeSwitchMap {
    public static final int[] map = new int[PaymentTypes.FOR_MODE_8];

    static {
        map[PaymentTypes.FOR_MODE_2 - 1] = 4;
        map[PaymentTypes.FOR_MODE_3 - 1] = 5;
    }

    private PaymentTypeSwitchMap() {
    }
}
