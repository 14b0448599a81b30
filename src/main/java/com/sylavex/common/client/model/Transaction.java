/*
 * Plain data holder for one transaction in a GetDataResponse list. Most values are unparsed
 * Strings, alongside a numeric amount in cents and a Currency. Only the identifier has a rule: it
 * starts as "-1", and any null or empty value set later is turned back into "-1", so getIdentifier
 * never returns null. All other fields start null, or zero for the amount, and their setters store
 * the argument unchanged.
 */
package com.sylavex.common.client.model;

public class Transaction {

    private String identifier;

    private String dateTime;

    /**
     * Display text for the amount, held apart from amountInCents. Nothing here keeps the two
     * consistent, so setting one does not update the other.
     */
    private String amountAlpha;

    private String status;

    private String type;

    private String userLogin;

    private String scheme;

    private String terminalSerialNumber;

    private String detailedStatus;

    private String reconciliationStatus;

    private String customerTicket;

    private String handwrittenTicket;

    /**
     * Whole minor units in a long, so 12.34 is stored as 1234; zero until set.
     */
    private long amountInCents;

    private Currency currency;

    public Transaction() {
        identifier = "-1";
    }

    public String getIdentifier() {
        return this.identifier;
    }

    /**
     * Null or "" becomes "-1", so code testing for a missing identifier should compare against
     * "-1", not null. A blank string such as " " is kept, since isEmpty only checks the length.
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
        if (this.identifier == null || this.identifier.isEmpty()) {
            this.identifier = "-1";
        }
    }

    public String getDateTime() {
        return this.dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getAmountAlpha() {
        return this.amountAlpha;
    }

    public void setAmountAlpha(String amountAlpha) {
        this.amountAlpha = amountAlpha;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUserLogin() {
        return this.userLogin;
    }

    public void setUserLogin(String userLogin) {
        this.userLogin = userLogin;
    }

    public String getScheme() {
        return this.scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getTerminalSerialNumber() {
        return this.terminalSerialNumber;
    }

    public void setTerminalSerialNumber(String terminalSerialNumber) {
        this.terminalSerialNumber = terminalSerialNumber;
    }

    public String getDetailedStatus() {
        return this.detailedStatus;
    }

    public void setDetailedStatus(String detailedStatus) {
        this.detailedStatus = detailedStatus;
    }

    public String getReconciliationStatus() {
        return this.reconciliationStatus;
    }

    public void setReconciliationStatus(String reconciliationStatus) {
        this.reconciliationStatus = reconciliationStatus;
    }

    public String getCustomerTicket() {
        return this.customerTicket;
    }

    public void setCustomerTicket(String customerTicket) {
        this.customerTicket = customerTicket;
    }

    public String getHandwrittenTicket() {
        return this.handwrittenTicket;
    }

    public void setHandwrittenTicket(String handwrittenTicket) {
        this.handwrittenTicket = handwrittenTicket;
    }

    public long getAmountInCents() {
        return this.amountInCents;
    }

    public void setAmountInCents(long amountInCents) {
        this.amountInCents = amountInCents;
    }

    public Currency getCurrency() {
        return this.currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }
}
