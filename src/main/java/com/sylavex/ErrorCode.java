package com.sylavex;

/**
 * Language of the technical error messages that the transaction flows show before any
 * transaction language is known (LanguageSet.FRENCH).
 */
public final class ErrorCode {
    public static final int DEFAULT_LANGUAGE = LanguageSet.FRENCH;
    public static final int GENERIC = DEFAULT_LANGUAGE;

    private ErrorCode() {
    }
}
