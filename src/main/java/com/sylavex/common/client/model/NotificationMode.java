/*
 * Delivery channels for a notification; the two private helpers copy the constants and parse a
 * name.
 */
package com.sylavex.common.client.model;

public enum  NotificationMode {

    SMS, EMAIL;

    private static NotificationMode[] copyValues() {
        return values().clone();
    }

    private static NotificationMode parseName(String stringToEnum) {
        return Enum.valueOf(NotificationMode.class, stringToEnum);
    }
}
