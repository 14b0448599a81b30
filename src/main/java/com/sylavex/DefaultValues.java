package com.sylavex;

/**
 * Outcome of an authorization response as the transaction flows classify it (TransactionManual,
 * TransactionScan, TransactionQRCode). The flows keep it in a local only.
 */
public final class DefaultValues {
    public static final int AUTHORIZED = 1;
    public static final int REFUSED = 2;
    public static final int FORBIDDEN = 3;
    public static final int INCIDENT = 4;
    public static final int PARTIAL = 5;
    public static final int REFERRAL = 6;
    public static final int PARTIAL_AUTHORIZATION = PARTIAL;

    public static final int successValue = AUTHORIZED;
    public static final int refusedValue = REFUSED;
    public static final int forbiddenValue = FORBIDDEN;
    public static final int incidentValue = INCIDENT;
    public static final int partialValue = PARTIAL;
    public static final int referralValue = REFERRAL;

    private DefaultValues() {
    }
}
