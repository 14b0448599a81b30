/*
 * Lists the possible outcomes of a request, each paired with its exact display text.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

public enum ResultEnumeration {

    SUCCESS("Success"),
    REFUSED("Refused"),
    ERROR("Error"),
    INTERMEDIATE("Intermediate");

    /**
     * Public and final, so it can be read directly as well as through getValue.
     */
    public final String value;

    private ResultEnumeration(String v) {
        value = v;
    }

    public final String getValue() {
        return value;
    }

    /**
     * Case-sensitive exact match on the stored text; returns null when nothing matches.
     */
    private static ResultEnumeration fromValue(String v) {
        for (ResultEnumeration c : ResultEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        return null;
    }

}
