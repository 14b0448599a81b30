package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.math.BigDecimal;

import org.simpleframework.xml.Attribute;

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
 *       &lt;attribute name="amount" type="{http://www.w3.org/2001/XMLSchema}decimal" />
 *       &lt;attribute name="amountAlpha" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="currencyAlpha" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="currencyNumerical" type="{http://www.w3.org/2001/XMLSchema}decimal" />
 *       &lt;attribute name="currencyFraction" type="{http://www.w3.org/2001/XMLSchema}integer" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
public class AmountData {

    /** Amount */
    @Attribute(required = false)
    public BigDecimal amount;

    // Amount alpha
    @Attribute(required = false)
    public String amountAlpha;

    /** Currency alpha */
    @Attribute(required = false)
    public String currencyAlpha;

    /** Currency numerical */
    @Attribute(required = false)
    private BigDecimal currencyNumerical;

    /** Currency fraction */
    @Attribute(required = false)
    public BigDecimal currencyFraction;

    /**
     * Obtains the value of the amount property.
     * 
     * @return possible object is {@link BigDecimal }
     * 
     */
    public final BigDecimal getAmount() {
        // Null when the attribute is absent. Otherwise it is parsed as a BigDecimal, which keeps
        // the scale of the XML text; for example "10.50" has scale 2.
        return this.amount;
    }

    /**
     * Sets the value of the amount property.
     * 
     * @param amount allowed object is {@link BigDecimal }
     * 
     */
    public final void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * Obtains the value of the amountAlpha property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public final String getAmountAlpha() {
        // Text form of the amount. Nothing here keeps it in step with amount.
        return this.amountAlpha;
    }

    /**
     * Sets the value of the amountAlpha property.
     * 
     * @param amountAlpha allowed object is {@link String }
     * 
     */
    private void setAmountAlpha(String amountAlpha) {
        this.amountAlpha = amountAlpha;
    }

    /**
     * Obtains the value of the currencyAlpha property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public final String getCurrencyAlpha() {
        return this.currencyAlpha;
    }

    /**
     * Sets the value of the currencyAlpha property.
     * 
     * @param currencyAlpha allowed object is {@link String }
     * 
     */
    public final void setCurrencyAlpha(String currencyAlpha) {
        this.currencyAlpha = currencyAlpha;
    }

    /**
     * Obtains the value of the currencyNumerical property.
     * 
     * @return possible object is {@link BigDecimal }
     * 
     */
    private BigDecimal getCurrencyNumerical() {
        // The accessors are private, but the field is still mapped because Simple XML reads and
        // writes annotated fields directly.
        return this.currencyNumerical;
    }

    /**
     * Sets the value of the currencyNumerical property.
     * 
     * @param currencyNumerical allowed object is {@link BigDecimal }
     * 
     */
    private void setCurrencyNumerical(BigDecimal currencyNumerical) {
        this.currencyNumerical = currencyNumerical;
    }

    /**
     * Obtains the value of the currencyFraction property.
     * 
     * @return possible object is {@link BigDecimal }
     * 
     */
    public final BigDecimal getCurrencyFraction() {
        // Held as a BigDecimal while the schema declares integer. Text such as "2" reads as 2 with
        // scale 0.
        return this.currencyFraction;
    }

    /**
     * Sets the value of the currencyFraction property.
     * 
     * @param currencyFraction allowed object is {@link BigDecimal }
     * 
     */
    public final void setCurrencyFraction(BigDecimal currencyFraction) {
        this.currencyFraction = currencyFraction;
    }

}
