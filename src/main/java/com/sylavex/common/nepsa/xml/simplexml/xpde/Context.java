package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * Each list is inline, so its strings appear as repeated child elements directly under the context
 * element, each named like the list. For example, several positiveApplicationIdentifierList
 * elements each hold one identifier.
 */
public class Context {

    /**
     * 
     * The positiveApplicationIdentifier entries.
     * 
     */
    @ElementList(inline = true, entry = "positiveApplicationIdentifierList", required = false)
    private List<String> positiveApplicationIdentifierList = new ArrayList<String>();

    /**
     * 
     * The negativeApplicationIdentifierList entries.
     * 
     */
    @ElementList(inline = true, entry = "negativeApplicationIdentifierList", required = false)
    private List<String> negativeApplicationIdentifierList = new ArrayList<String>();

    /**
     * 
     * The positiveMerchantIdentifierList entries.
     * 
     */
    @ElementList(inline = true, entry = "positiveMerchantIdentifierList", required = false)
    private List<String> positiveMerchantIdentifierList = new ArrayList<String>();

    /**
     * 
     * The negativeMerchantIdentifierList entries.
     * 
     */
    @ElementList(inline = true, entry = "negativeMerchantIdentifierList", required = false)
    private List<String> negativeMerchantIdentifierList = new ArrayList<String>();

    /**
     * Optional attributes stay null when absent, and are omitted when written while null.
     */
    @Attribute(required = false)
    public String applicationIdentifier;

    @Attribute(required = false)
    public String merchantIdentifier;

    @Attribute(required = false)
    public String storeIdentifier;

    /**
     * Parsed as a BigDecimal, so "3" and "3.0" both read but differ in scale. Compare with
     * compareTo rather than equals.
     */
    @Attribute(required = false)
    public BigDecimal posNumber;

    /**
     * 
     * Gets the value of the positiveApplicationIdentifier property.
     * 
     */
    private List<String> getPositiveApplicationIdentifierList() {
        // Returns the live list, which starts empty rather than null.
        return this.positiveApplicationIdentifierList;
    }

    /**
     * 
     * Sets the value of the positiveApplicationIdentifier property.
     * 
     */
    private void setPositiveApplicationIdentifierList(List<String> positiveApplicationIdentifierList) {
        // Replacing the list with null makes the getter return null.
        this.positiveApplicationIdentifierList = positiveApplicationIdentifierList;
    }

    /**
     * 
     * Gets the value of the negativeApplicationIdentifierList property.
     * 
     */
    private List<String> getNegativeApplicationIdentifierList() {
        return this.negativeApplicationIdentifierList;
    }

    /**
     * 
     * Sets the value of the negativeApplicationIdentifierList property.
     * 
     */
    private void setNegativeApplicationIdentifierList(List<String> negativeApplicationIdentifierList) {
        this.negativeApplicationIdentifierList = negativeApplicationIdentifierList;
    }

    /**
     * 
     * Gets the value of the positiveMerchantIdentifier property.
     * 
     */
    private List<String> getPositiveMerchantIdentifierList() {
        return this.positiveMerchantIdentifierList;
    }

    /**
     * 
     * Sets the value of the positiveMerchantIdentifier property.
     * 
     */
    private void setPositiveMerchantIdentifierList(List<String> positiveMerchantIdentifierList) {
        this.positiveMerchantIdentifierList = positiveMerchantIdentifierList;
    }

    /**
     * 
     * Gets the value of the negativeMerchantIdentifierList property.
     * 
     */
    private List<String> getNegativeMerchantIdentifierList() {
        return this.negativeMerchantIdentifierList;
    }

    /**
     * 
     * Sets the value of the negativeMerchantIdentifierList property.
     * 
     */
    private void setNegativeMerchantIdentifierList(List<String> negativeMerchantIdentifierList) {
        this.negativeMerchantIdentifierList = negativeMerchantIdentifierList;
    }

    /**
     * Obtains the value of the applicationIdentifier property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public final String getApplicationIdentifier() {
        return this.applicationIdentifier;
    }

    /**
     * Sets the value of the applicationIdentifier property.
     * 
     * @param applicationIdentifier allowed object is {@link String }
     * 
     */
    public final void setApplicationIdentifier(String applicationIdentifier) {
        this.applicationIdentifier = applicationIdentifier;
    }

    /**
     * Obtains the value of the merchantIdentifier property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public final String getMerchantIdentifier() {
        return this.merchantIdentifier;
    }

    /**
     * Sets the value of the merchantIdentifier property.
     * 
     * @param merchantIdentifier allowed object is {@link String }
     * 
     */
    public final void setMerchantIdentifier(String merchantIdentifier) {
        this.merchantIdentifier = merchantIdentifier;
    }

    /**
     * Obtains the value of the storeIdentifier property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public final String getStoreIdentifier() {
        return this.storeIdentifier;
    }

    /**
     * Sets the value of the storeIdentifier property.
     * 
     * @param storeIdentifier allowed object is {@link String }
     * 
     */
    public final void setStoreIdentifier(String storeIdentifier) {
        this.storeIdentifier = storeIdentifier;
    }

    /**
     * Obtains the value of the posNumber property.
     * 
     * @return possible object is {@link BigDecimal }
     * 
     */
    public final BigDecimal getPosNumber() {
        return this.posNumber;
    }

    /**
     * Sets the value of the posNumber property.
     * 
     * @param posNumber allowed object is {@link BigDecimal }
     * 
     */
    public final void setPosNumber(BigDecimal posNumber) {
        this.posNumber = posNumber;
    }

}
