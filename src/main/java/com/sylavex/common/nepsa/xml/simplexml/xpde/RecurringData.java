/*
 * Holds the schedule of a recurring transaction as optional XML attributes read and written by
 * Simple XML. Every value, including counts and the amount, is kept as raw text with no parsing or
 * range checks, so callers must convert and validate them themselves.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Attribute;

public class RecurringData {

    @Attribute(required = false)
    private String transactionDate;

    /**
     * Text, not a number; nothing here limits it to a positive count.
     */
    @Attribute(required = false)
    private String maxRecurring;

    /**
     * Frequency is split into a unit and a count that together form the repeat interval.
     */
    @Attribute(required = false)
    private String frequencyUnit;

    @Attribute(required = false)
    private String frequencyNumber;

    /**
     * Kept as text, so no decimal format or currency handling takes place in this class.
     */
    @Attribute(required = false)
    private String recurringAmount;

    private String getTransactionDate() {
        return transactionDate;
    }

    private void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    private String getMaxRecurring() {
        return maxRecurring;
    }

    private void setMaxRecurring(String maxRecurring) {
        this.maxRecurring = maxRecurring;
    }

    private String getFrequencyUnit() {
        return frequencyUnit;
    }

    private void setFrequencyUnit(String frequencyUnit) {
        this.frequencyUnit = frequencyUnit;
    }

    private String getFrequencyNumber() {
        return frequencyNumber;
    }

    private void setFrequencyNumber(String frequencyNumber) {
        this.frequencyNumber = frequencyNumber;
    }

    private String getRecurringAmount() {
        return recurringAmount;
    }

    private void setRecurringAmount(String recurringAmount) {
        this.recurringAmount = recurringAmount;
    }

}
