/*
 * Units for RequestFilter's look-back window; copyValues returns a fresh array that callers may
 * change without affecting the enum.
 */
package com.sylavex.common.client.model;

public enum TimePeriod {
    HOUR, DAY, MONTH;

    public static TimePeriod[] copyValues() {
        return values().clone();
    }

    private static TimePeriod parseName(String stringToEnum) {
        return Enum.valueOf(TimePeriod.class, stringToEnum);
    }
}
