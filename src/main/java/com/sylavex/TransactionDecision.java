package com.sylavex;

/**
 * The TransactionDecision represents a decision reached on the transaction,
 * identified by a group and a priority within that group.
 * <p>
 * Below is the list of decisions (group;priority;name)
 * <p>
 *
 * <pre>
 * 1;8;FOREIGN_CURRENCY
 * 1;7;TRANSACTION_NOT_ALLOWED
 * 1;6;UNKNOWN_SERVICE_CODE
 * 1;5;WRONG_ENTRY_MODE
 * 1;4;PAN_LENGTH_INVALID
 * 1;3;CARD_EXPIRED
 * 1;2;CARD_NOT_YET_VALID
 * 1;1;LUHN_KEY_INVALID
 * 2;8;AMOUNT_TOO_LOW
 * 2;7;AMOUNT_TOO_HIGH
 * 2;6;AMOUNT_ABOVE_FLOOR_LIMIT
 * 2;5;CUMULATED_AMOUNT_ABOVE_FLOOR_LIMIT
 * 2;4;ALEA_CALL
 * 2;3;BIN_UNKNOWN
 * 2;2;ONLINE_CARD_ISSUER_SERVICE_CODE
 * 3;8;BIN_WATCHED
 * 3;7;BIN_REFUSED
 * 3;6;BIN_FORBIDDEN
 * 3;5;CARD_WATCHED
 * 3;4;CARD_REFUSED
 * 3;3;CARD_FORBIDDEN
 * 3;2;ONLINE_CARD_REFUSED
 * 3;1;ONLINE_CARD_FORBIDDEN
 * 4;8;ONLINE_TEMINAL
 * 4;7;ARQC_CARD
 * 4;6;FORCED_ONLINE_MERCHANT
 * 4;3;AUTHORIZATION_INCIDENT
 * 4;2;REFERRAL_REFUSED
 * 5;8;UNKNOWN_CURRENCY
 * 5;5;TRANSACTION_NOT_FOUND
 * 5;4;FORCED_BEFORE_CALL
 * 5;3;FORCED_AFTER_CALL
 * 5;2;DIFFERED
 * 5;1;DOUBLE_AUTHENTIFICATION_AMOUNT_REACHED
 * 6;7;PROCESSING_ERROR
 * 6;6;CARD_REMOVED
 * 6;5;USER_ABORT
 * 6;4;MERCHANT_ABORT
 * 6;3;AUTHORIZATION_REFERRAL
 * 6;2;AUTHORIZATION_REFUSED
 * 6;1;AUTHORIZATION_FORBIDDEN
 * 7;8;TEST_CARD
 * 7;7;CHIP_MUST_BE_USED
 * 7;6;ALREADY_VOIDED
 * 7;5;REFERRAL_DONE
 * 7;4;PARAMETERIZATION_NEEDED
 * 7;3;MAC_ERROR
 * 7;2;AUTHENTICATION_FAILED
 * 7;1;PIN_ONLINE
 * 8;8;PRE_AUTO
 * 8;7;EXCHANGE_RATE_DONE
 * 8;6;EXCHANGE_RATE_REFUSED
 * 8;5;EXCHANGE_RATE_INCIDENT
 * 8;4;DUPLICATE_TRS
 * 8;3;PIN_ONLINE_REQUIRED
 * 8;2;ALREADY_CLOSED
 * 8;1;CVV_INVALID
 * 9;8;AMOUNT_ABOVE_CONSULTATION_LIMIT
 * 9;7;AMOUNT_ABOVE_GUARANTEE_LIMIT
 * 9;6;OFFLINE_TRS
 * 9;5;CTCL_MAGSTRIPE
 * 9;4;TERMINAL_IN_MAINTENANCE
 * 9;3;AAC_FIRST_GAC
 * 9;2;ARQC_RESPONSE
 * 9;1;INVALID_CERTIFICATE
 * 10;8;CARD_AUTHENTICATION_FAILED
 * 10;7;CVM_MISSING
 * 10;6;CVM_ERROR
 * 10;5;MANDATORY_DATA_MISSING
 * 10;4;REDUNDANT_DATA
 * 10;3;DCC_TRS
 * 10;2;NO_AID_SELECTED_OR_USE_MAGSTRIPE
 * 10;1;MUTE_CARD
 * 11;8;PARTIAL_AUTHORIZATION
 * 11;7;AUTHORIZED_AMOUNT_INVALID
 * 11;6;ELIGIBLE_FOR_ADJUSTMENT
 * 11;5;PARTIAL_AUTHORIZATION_ACCEPTED
 * 11;4;PARTIAL_AUTHORIZATION_REFUSED
 * 11;3;MISSING_EMV_DATA
 * 11;2;PIN_ABORTED
 * 11;1;EXPIRATION_DATE_MISSING
 * 12;8;PHONE_AUTHENTICATION
 * 12;7;UNRECOGNISED_CVM
 * 12;6;DATA_FORMAT_ERROR
 * 12;5;PIN_TIME_OUT
 * 12;4;AAC_SECOND_GAC
 * 12;3;PIN_ERROR
 * 12;2;TRY_ANOTHER_INTERFACE
 * 12;1;PIN_ONLINE_RETRY
 * 13;8;PIN_ONLINE_LAST_TRY
 * 13;7;PIN_BYPASS
 * 13;6;ONLINE_REFUND
 * </pre>
 *
 */
public enum TransactionDecision {
    /**
     * Constants are declared by ascending group and, within a group, by descending priority, so
     * ordinal() and values() follow that order. Moving a constant changes its ordinal.
     */
    FOREIGN_CURRENCY                             (1, 8),
    TRANSACTION_NOT_ALLOWED                             (1, 7),
    UNKNOWN_SERVICE_CODE                                    (1, 6),
    WRONG_ENTRY_MODE                                  (1, 5),
    PAN_LENGTH_INVALID                             (1, 4),
    CARD_EXPIRED                                        (1, 3),
    CARD_NOT_YET_VALID                                     (1, 2),
    /**
     * Every group uses priorities in the range 1 to 8 only, and each (group, priority) pair occurs
     * exactly once.
     */
    LUHN_KEY_INVALID                                   (1, 1),

    AMOUNT_TOO_LOW                (2, 8),
    AMOUNT_TOO_HIGH                           (2, 7),
    AMOUNT_ABOVE_FLOOR_LIMIT           (2, 6),
    CUMULATED_AMOUNT_ABOVE_FLOOR_LIMIT                          (2, 5),
    ALEA_CALL                           (2, 4),
    BIN_UNKNOWN                       (2, 3),
    /**
     * Group 2 has no constant at priority 1.
     */
    ONLINE_CARD_ISSUER_SERVICE_CODE               (2, 2),

    BIN_WATCHED                                   (3, 8),
    BIN_REFUSED                                (3, 7),
    BIN_FORBIDDEN                            (3, 6),
    CARD_WATCHED                                   (3, 5),
    CARD_REFUSED                                 (3, 4),
    CARD_FORBIDDEN                                    (3, 3),
    ONLINE_CARD_REFUSED                                     (3, 2),
    ONLINE_CARD_FORBIDDEN                                   (3, 1),

    /**
     * Group 4 uses only priorities 8, 7, 6, 3 and 2.
     */
    ONLINE_TEMINAL      (4, 8),
    ARQC_CARD            (4, 7),
    FORCED_ONLINE_MERCHANT                     (4, 6),
    AUTHORIZATION_INCIDENT                        (4, 3),
    REFERRAL_REFUSED                                    (4, 2),

    /**
     * Group 5 skips priorities 7 and 6.
     */
    UNKNOWN_CURRENCY     (5, 8),
    TRANSACTION_NOT_FOUND     (5, 5),
    FORCED_BEFORE_CALL                       (5, 4),
    FORCED_AFTER_CALL                       (5, 3),
    DIFFERED                                       (5, 2),
    DOUBLE_AUTHENTIFICATION_AMOUNT_REACHED                             (5, 1),

    /**
     * Group 6 starts at priority 7.
     */
    PROCESSING_ERROR                        (6, 7),
    CARD_REMOVED                          (6, 6),
    USER_ABORT                          (6, 5),
    MERCHANT_ABORT                        (6, 4),
    AUTHORIZATION_REFERRAL                          (6, 3),
    AUTHORIZATION_REFUSED                       (6, 2),
    AUTHORIZATION_FORBIDDEN                     (6, 1),

    TEST_CARD                            (7, 8),
    CHIP_MUST_BE_USED                       (7, 7),
    ALREADY_VOIDED                  (7, 6),
    REFERRAL_DONE                (7, 5),
    PARAMETERIZATION_NEEDED                   (7, 4),
    MAC_ERROR                                    (7, 3),
    AUTHENTICATION_FAILED                    (7, 2),
    PIN_ONLINE           (7, 1),

    PRE_AUTO                             (8, 8),
    EXCHANGE_RATE_DONE                     (8, 7),
    EXCHANGE_RATE_REFUSED                           (8, 6),
    EXCHANGE_RATE_INCIDENT                             (8, 5),
    DUPLICATE_TRS                (8, 4),
    PIN_ONLINE_REQUIRED                       (8, 3),
    ALREADY_CLOSED                                        (8, 2),
    CVV_INVALID                           (8, 1),

    AMOUNT_ABOVE_CONSULTATION_LIMIT     (9, 8),
    AMOUNT_ABOVE_GUARANTEE_LIMIT                          (9, 7),
    OFFLINE_TRS                           (9, 6),
    CTCL_MAGSTRIPE                   (9, 5),
    TERMINAL_IN_MAINTENANCE                     (9, 4),
    AAC_FIRST_GAC                              (9, 3),
    ARQC_RESPONSE                               (9, 2),
    INVALID_CERTIFICATE                   (9, 1),

    CARD_AUTHENTICATION_FAILED          (10, 8),
    CVM_MISSING                    (10, 7),
    CVM_ERROR                            (10, 6),
    MANDATORY_DATA_MISSING                  (10, 5),
    REDUNDANT_DATA                  (10, 4),
    DCC_TRS                       (10, 3),
    NO_AID_SELECTED_OR_USE_MAGSTRIPE                 (10, 2),
    MUTE_CARD             (10, 1),

    PARTIAL_AUTHORIZATION                         (11, 8),
    AUTHORIZED_AMOUNT_INVALID                      (11, 7),
    ELIGIBLE_FOR_ADJUSTMENT               (11, 6),
    PARTIAL_AUTHORIZATION_ACCEPTED                         (11, 5),
    PARTIAL_AUTHORIZATION_REFUSED                        (11, 4),
    MISSING_EMV_DATA                    (11, 3),
    PIN_ABORTED  (11, 2),
    EXPIRATION_DATE_MISSING                        (11, 1),

    PHONE_AUTHENTICATION                   (12, 8),
    UNRECOGNISED_CVM                              (12, 7),
    DATA_FORMAT_ERROR                           (12, 6),
    PIN_TIME_OUT                       (12, 5),
    AAC_SECOND_GAC                 (12, 4),
    PIN_ERROR                          (12, 3),
    TRY_ANOTHER_INTERFACE                          (12, 2),
    PIN_ONLINE_RETRY                (12, 1),

    /**
     * The last group holds only priorities 8 to 6. Constants added after it keep the earlier
     * ordinals unchanged.
     */
    PIN_ONLINE_LAST_TRY        (13, 8),
    PIN_BYPASS                   (13, 7),
    ONLINE_REFUND                  (13, 6);

    /**
     * Group of the decision.
     */
    public final int group;

    /**
     * Priority of the decision within its group.
     */
    public final int priority;

    /**
     * Returns a copy of the enum constants (the array is copied).
     *
     * @return TransactionDecision values
     */
    public static TransactionDecision[] cloneValues() {
        // Callers may modify the returned array without affecting the constants or later calls.
        return TransactionDecision.values().clone();
    }

    /**
     * No range check is made on group or priority; the table above keeps them within 1 to 13 and 1
     * to 8.
     */
    TransactionDecision(int group, int priority) {
        this.group = group;
        this.priority = priority;
    }
}
