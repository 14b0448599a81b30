package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

/**
 * Simple XML writes child elements in this order: mean-of-payment entries, then property entries,
 * then personDetails. Changing this list changes the output order.
 */
@Order(elements = { "meanOfPaymentList", "property", "personDetails" })
public class Customer {
    /**
     * 
     * The meanOfPayment elements of this customer.
     * {@link MeanOfPayment }
     * 
     */
    @ElementList(inline = true, entry = "meanOfPaymentList", required = false)
    public List<MeanOfPayment> meanOfPaymentList = new ArrayList<>();

    /**
     * 
     * The property elements of this customer.
     * {@link Property }
     * 
     */
    @ElementList(inline = true, entry = "property", required = false)
    private List<Property> propertyList = new ArrayList<Property>();

    // Optional child element; null when absent from the XML.
    @Element(required = false)
    public PersonDetails personDetails;

    // identifier and merchantIdentifier are optional attributes, null when absent.
    @Attribute(required = false)
    private String identifier;

    @Attribute(required = false)
    private String merchantIdentifier;

    /**
     * 
     * Gets the value of the meanOfPayment property.
     * {@link MeanOfPayment }
     * 
     */
    public final List<MeanOfPayment> getMeanOfPaymentList() {
        // Returns the live list. It starts empty, so entries can be added directly.
        return this.meanOfPaymentList;
    }

    /**
     * 
     * Sets the value of the meanOfPayment property.
     * {@link MeanOfPayment }
     * 
     */
    public final void setMeanOfPaymentList(List<MeanOfPayment> meanOfPaymentList) {
        this.meanOfPaymentList = meanOfPaymentList;
    }

    /**
     * 
     * Gets the value of the property property.
     * {@link Property }
     * 
     */
    private List<Property> getPropertyList() {
        return this.propertyList;
    }

    /**
     * 
     * Sets the value of the property property.
     * {@link Property }
     * 
     */
    private void setPropertyList(List<Property> propertyList) {
        this.propertyList = propertyList;
    }

    /**
     * Obtains the value of the personDetails property.
     * 
     * @return possible object is {@link PersonDetails }
     * 
     */
    private PersonDetails getPersonDetails() {
        // The getter is private, but the field stays mapped because Simple XML accesses annotated
        // fields directly.
        return this.personDetails;
    }

    /**
     * Sets the value of the personDetails property.
     * 
     * @param personDetails allowed object is {@link PersonDetails }
     * 
     */
    public final void setPersonDetails(PersonDetails personDetails) {
        this.personDetails = personDetails;
    }

    /**
     * Obtains the value of the identifier property.
     * 
     * @return possible object is {@link String }
     * 
     */
    private String getIdentifier() {
        return this.identifier;
    }

    /**
     * Sets the value of the identifier property.
     * 
     * @param identifier allowed object is {@link String }
     * 
     */
    private void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Obtains the value of the merchantIdentifier property.
     * 
     * @return possible object is {@link String }
     * 
     */
    private String getMerchantIdentifier() {
        return this.merchantIdentifier;
    }

    /**
     * Sets the value of the merchantIdentifier property.
     * 
     * @param merchantIdentifier allowed object is {@link String }
     * 
     */
    private void setMerchantIdentifier(String merchantIdentifier) {
        this.merchantIdentifier = merchantIdentifier;
    }

}
