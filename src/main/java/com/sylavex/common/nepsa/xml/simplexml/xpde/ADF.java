package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Attribute;

/**
 * <p>
 * Java class for anonymous complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="aid" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="label" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="preferredName" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="priorityIndicator" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="languagePreference" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="issuerCodeTableIndex" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="issuerDiscretionaryData" type="{http://www.w3.org/2001/XMLSchema}base64Binary" />
 *       &lt;attribute name="appTagsExtension" type="{http://www.w3.org/2001/XMLSchema}base64Binary" />
 *       &lt;attribute name="emvTagsExtension" type="{http://www.w3.org/2001/XMLSchema}base64Binary" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */

public class ADF {

    /**
     * Simple XML rejects an adf element without aid on read, and this field must be non-null
     * before the object is written.
     */
    @Attribute(required = true)
    public String aid;

    /**
     * Optional attributes stay null when absent from the XML, and are left out when written while
     * null.
     */
    @Attribute(required = false)
    public String label;

    @Attribute(required = false)
    public String preferredName;

    // Priority Indicator
    @Attribute(required = false)
    public String priorityIndicator;

    // Language Preference
    @Attribute(required = false)
    public String languagePreference;

    // Issuer Code Table Index
    @Attribute(required = false)
    public String issuerCodeTableIndex;

    // Issuer Discretionary Data
    @Attribute(required = false)
    private String issuerDiscretionaryData;

    // Application tags extension
    @Attribute(required = false)
    public String appTagsExtension;

    // EMV tags extension
    @Attribute(required = false)
    public String emvTagsExtension;

    /**
     * Obtains the value of the aid property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public final String getAid() {
        // Returns the attribute text as read, with no trimming or validation.
        return this.aid;
    }

    /**
     * Sets the value of the aid property.
     * 
     * @param aid allowed object is {@link String }
     * 
     */
    public final void setAid(String aid) {
        // Nothing is checked here; the rule that aid is required applies only when Simple XML
        // reads or writes the object.
        this.aid = aid;
    }

    /**
     * Obtains the value of the label property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public final String getLabel() {
        return this.label;
    }

    /**
     * Sets the value of the label property.
     * 
     * @param label allowed object is {@link String }
     * 
     */
    public final void setLabel(String label) {
        this.label = label;
    }

    /**
     * Obtains the value of the preferredName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public final String getPreferredName() {
        return this.preferredName;
    }

    /**
     * Sets the value of the preferredName property.
     * 
     * @param preferredName allowed object is {@link String }
     * 
     */
    public final void setPreferredName(String preferredName) {
        this.preferredName = preferredName;
    }

    /**
     * Obtains the value of the priorityIndicator property.
     * 
     * @return possible object is {@link String }
     * 
     */
    private String getPriorityIndicator() {
        return this.priorityIndicator;
    }

    /**
     * Sets the value of the priorityIndicator property.
     * 
     * @param priorityIndicator allowed object is {@link String }
     * 
     */
    public final void setPriorityIndicator(String priorityIndicator) {
        this.priorityIndicator = priorityIndicator;
    }

    /**
     * Obtains the value of the languagePreference property.
     * 
     * @return possible object is {@link String }
     * 
     */
    private String getLanguagePreference() {
        return this.languagePreference;
    }

    /**
     * Sets the value of the languagePreference property.
     * 
     * @param languagePreference allowed object is {@link String }
     * 
     */
    public final void setLanguagePreference(String languagePreference) {
        this.languagePreference = languagePreference;
    }

    /**
     * Obtains the value of the issuerCodeTableIndex property.
     * 
     * @return possible object is {@link String }
     * 
     */
    private String getIssuerCodeTableIndex() {
        return this.issuerCodeTableIndex;
    }

    /**
     * Sets the value of the issuerCodeTableIndex property.
     * 
     * @param issuerCodeTableIndex allowed object is {@link String }
     * 
     */
    public final void setIssuerCodeTableIndex(String issuerCodeTableIndex) {
        this.issuerCodeTableIndex = issuerCodeTableIndex;
    }

    /**
     * Obtains the value of the issuerDiscretionaryData property.
     * 
     * @return possible object is {@link String }
     */
    private String getIssuerDiscretionaryData() {
        // Holds the Base64 text from the XML as is. Unlike the track fields of CardData, nothing
        // here decodes it.
        return this.issuerDiscretionaryData;
    }

    /**
     * Sets the value of the issuerDiscretionaryData property.
     * 
     * @param issuerDiscretionaryData allowed object is {@link String }
     */
    private void setIssuerDiscretionaryData(String issuerDiscretionaryData) {
        this.issuerDiscretionaryData = issuerDiscretionaryData;
    }

    /**
     * Obtains the value of the appTagsExtension property.
     * 
     * @return possible object is {@link String }
     */
    public final String getAppTagsExtension() {
        // Base64 text as found in the XML, not decoded bytes; null when the attribute is absent.
        return this.appTagsExtension;
    }

    /**
     * Sets the value of the appTagsExtension property.
     * 
     * @param appTagsExtension allowed object is {@link String }
     */
    private void setAppTagsExtension(String appTagsExtension) {
        this.appTagsExtension = appTagsExtension;
    }

    /**
     * Obtains the value of the emvTagsExtension property.
     * 
     * @return possible object is {@link String }
     */
    public final String getEmvTagsExtension() {
        // Same as appTagsExtension: raw Base64 text, null when the attribute is absent.
        return this.emvTagsExtension;
    }

    /**
     * Sets the value of the emvTagsExtension property.
     * 
     * @param emvTagsExtension allowed object is {@link String }
     */
    private void setEmvTagsExtension(String emvTagsExtension) {
        this.emvTagsExtension = emvTagsExtension;
    }
}
