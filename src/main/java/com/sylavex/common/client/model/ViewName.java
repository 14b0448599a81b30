/*
 * Selects which records a GetDataRequest asks for, transactions or reconciliations; valueOf and
 * name use these exact mixed-case spellings.
 */
package com.sylavex.common.client.model;

public enum ViewName {
    Transaction_View, Reconciliation_View;

    public static ViewName[] copyValues() {
        return values().clone();
    }

    private static ViewName parseName(String stringToEnum) {
        return Enum.valueOf(ViewName.class, stringToEnum);
    }
}
