/*
 * Four card brands, each holding a display string such as "Visa" beside its constant name "VISA";
 * fromName looks up by the name and fromValue by the display string.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

public enum CardTypeEnumeration {

    VISA("Visa"),

    MASTERCARD("Mastercard"),

    JCB("Jcb"),

    /**
     * American express card type
     * 
     */
    AMEX("Amex");

    private final String value;

    private static CardTypeEnumeration[] copyValues() {
        return CardTypeEnumeration.values().clone();
    }

    /**
     * Exact name match: "AMEX" gives AMEX, while an unknown name throws IllegalArgumentException.
     */
    private static CardTypeEnumeration fromName(String name) {
        return CardTypeEnumeration.valueOf(CardTypeEnumeration.class, name);
    }

    CardTypeEnumeration(String v) {
        this.value = v;
    }

    private String getValue() {
        return this.value;
    }

    /**
     * Linear, case-sensitive match on the display string: "Visa" gives VISA, but "VISA" or null
     * gives null.
     */
    private static CardTypeEnumeration fromValue(String val) {
        for (CardTypeEnumeration e : CardTypeEnumeration.values()) {
            if (e.value.equals(val)) {
                return e;
            }
        }
        return null;
    }

}
