package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.math.BigDecimal;

/**
 * 
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="label" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="amount" type="{http://www.w3.org/2001/XMLSchema}decimal" />
 *       &lt;attribute name="amountAlpha" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */

public class BreakdownAmounts 
{

    /**
     * These fields carry no Simple XML annotations, unlike those of AmountData, so annotation
     * mapping reads and writes none of them.
     */
    private String label;
    private BigDecimal amount;
    private String amountAlpha;

    /**
     * Obtains the value of the label property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    private String getLabel() {
        return label;
    }

    /**
     * Sets the value of the label property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    private void setLabel(String value) {
        this.label = value;
    }

    /**
     * Obtains the value of the amount property.
     * 
     * @return
     *     possible object is
     *     {@link BigDecimal }
     *     
     */
    private BigDecimal getAmount() {
        // Returns the amount as set; null until setAmount is called.
        return amount;
    }

    /**
     * Sets the value of the amount property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigDecimal }
     *     
     */
    private void setAmount(BigDecimal value) {
        this.amount = value;
    }

    /**
     * Obtains the value of the amountAlpha property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    private String getAmountAlpha() {
        // Independent text. Nothing here ties it to amount.
        return amountAlpha;
    }

    /**
     * Sets the value of the amountAlpha property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    private void setAmountAlpha(String value) {
        this.amountAlpha = value;
    }

}
