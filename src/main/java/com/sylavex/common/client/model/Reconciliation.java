/*
 * Plain data holder for one reconciliation record, as carried in a GetDataResponse list, with
 * every value kept as an unparsed String, including counts and amounts. The no-argument
 * constructor leaves all ten fields null, and each setter stores its argument unchanged. Callers
 * must therefore handle null for any field that a response did not fill.
 */
package com.sylavex.common.client.model;

public class Reconciliation {

    private String identifier;

    /**
     * Kept as text, so ordering or comparing records by time needs parsing by the caller.
     */
    private String dateTime;

    private String status;

    /**
     * Count and amount fields come in pairs for debits, reversals and refunds. Because the counts
     * are text, summing them needs parsing, which can fail on null or non-numeric values.
     */
    private String debitCount;

    private String debitAmountAlpha;

    private String reversalCount;

    private String reversalAmountAlpha;

    private String refundCount;

    private String refundAmountAlpha;

    /**
     * Stored as one opaque string; nothing here splits or formats it.
     */
    private String report;

    public Reconciliation() {
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getDateTime() {
        return this.dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDebitCount() {
        return this.debitCount;
    }

    public void setDebitCount(String debitCount) {
        this.debitCount = debitCount;
    }

    public String getDebitAmountAlpha() {
        return this.debitAmountAlpha;
    }

    public void setDebitAmountAlpha(String debitAmountAlpha) {
        this.debitAmountAlpha = debitAmountAlpha;
    }

    public String getReversalCount() {
        return this.reversalCount;
    }

    public void setReversalCount(String reversalCount) {
        this.reversalCount = reversalCount;
    }

    public String getReversalAmountAlpha() {
        return this.reversalAmountAlpha;
    }

    public void setReversalAmountAlpha(String reversalAmountAlpha) {
        this.reversalAmountAlpha = reversalAmountAlpha;
    }

    public String getRefundCount() {
        return this.refundCount;
    }

    public void setRefundCount(String refundCount) {
        this.refundCount = refundCount;
    }

    public String getRefundAmountAlpha() {
        return this.refundAmountAlpha;
    }

    public void setRefundAmountAlpha(String refundAmountAlpha) {
        this.refundAmountAlpha = refundAmountAlpha;
    }

    public String getReport() {
        return this.report;
    }

    public void setReport(String report) {
        this.report = report;
    }
}
