/*
 * Groups bank account details (bban, country code, key, bic) as plain fields. It carries no Simple
 * XML annotations, so these fields have no declared XML mapping.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

public class SbanData {

    private String bban;

    private String countryCode;

    private String key;

    private String bic;

    private String getBban() {
        return bban;
    }

    private void setBban(String bban) {
        this.bban = bban;
    }

    private String getCountryCode() {
        return countryCode;
    }

    private void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    private String getKey() {
        return key;
    }

    private void setKey(String key) {
        this.key = key;
    }

    private String getBic() {
        return bic;
    }

    private void setBic(String bic) {
        this.bic = bic;
    }

}
