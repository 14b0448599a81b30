/*
 * Lists the three protocol modes, each paired with the exact display text that identifies it.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

public enum ProtocolModeEnumeration {

    INTEGRATION("Integration"),
    QUALIFICATION("Qualification"),
    PRODUCTION("Production");

    private final String value;

    private ProtocolModeEnumeration(String v) {
        value = v;
    }

    private String getValue() {
        return value;
    }

    /**
     * Case-sensitive exact match on the stored text; returns null for unknown text or for null
     * input.
     */
    private static ProtocolModeEnumeration fromValue(String v) {
        for (ProtocolModeEnumeration c : ProtocolModeEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        return null;
    }

}
