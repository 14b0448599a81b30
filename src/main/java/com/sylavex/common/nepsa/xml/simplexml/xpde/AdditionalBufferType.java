package com.sylavex.common.nepsa.xml.simplexml.xpde;

/**
 * 
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="type" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="value" type="{http://www.w3.org/2001/XMLSchema}base64Binary" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
public class AdditionalBufferType {

    /**
     * Neither field carries a Simple XML annotation. Value holds bytes where the schema above has
     * Base64 text.
     */
    private String type;
    private byte[] value;

    /**
     * Obtains the value of the type property.
     * 
     * @return possible object is {@link String }
     * 
     */
    private String getType() {
        return this.type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param type allowed object is {@link String }
     * 
     */
    private void setType(String type) {
        this.type = type;
    }

    /**
     * Obtains the value of the value property.
     * 
     * @return possible object is byte[]
     */
    private byte[] getValue() {
        // Returns the stored array itself, not a copy, so the caller's changes alter this object.
        return this.value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value allowed object is byte[]
     */
    private void setValue(byte[] value) {
        this.value = value;
    }

}
