package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * <br>
 * <h2>MeanOfPayment</h2> {@link MeanOfPayment} contains the information about
 * the payment medium like account identifier, expiration date, entry mode, etc<br>
 * <br>
 * This class is used to represent the characteristics of a payment medium.
 */
@Order(elements = {
		"protectedContent",
		"complementaryData",
		"entryMode"})
public class MeanOfPayment {

	
	// An element, not an attribute, placed first by @Order. It is stored and returned as an opaque
	// string, with no decoding here.
	@Element(required = false)
	private String protectedContent;
	

    /**
     * Returns the value of the '<em><b>Protected Content</b></em>' attribute.
     *
     * @return the value of the '<em>Protected Content</em>' attribute.
     *
     */
    private String getProtectedContent() {
        return protectedContent;
    }

    /**
     * Sets the value of the '{@link MeanOfPayment#getProtectedContent
     * <em>Protected Content</em>}' attribute.
     * 
     * @param protectedContent the new value of the '<em>Protected Content</em>' attribute.
     * 
     */
    @SuppressWarnings("unused")
	private void setProtectedContent(String protectedContent) {
        this.protectedContent = protectedContent;
    }

  	
	
	
	// Holds at most one of card, mobile, SBAN or cheque data. See MeanOfPaymentComplementaryData
	// for the rule against mixing them.
	@Element(required = false)
	public MeanOfPaymentComplementaryData complementaryData;
	
    /**
     * Returns the value of the '<em><b>Complementary Data</b></em>'
     * containment reference.
     * 
     * @return the value of the '<em>Complementary Data</em>'
     *         containment reference.
     * 
     */
    public final MeanOfPaymentComplementaryData getComplementaryData() {
        return complementaryData;
    }

    /**
     * Sets the value of the '{@link MeanOfPayment#getComplementaryData
     * <em>Complementary Data</em>}' containment reference.
     * 
     * @param complementaryData the new value of the '<em>Complementary Data</em>' containment reference.
     * 
     */
    public final void setComplementaryData(MeanOfPaymentComplementaryData complementaryData) {
        this.complementaryData = complementaryData;
    }

  	

	

	// Written last among the elements, after complementaryData.
	@Element(required = false)
	public String entryMode;
	
    @SuppressWarnings("unused")
	private String getEntryMode() {
        return entryMode;
    }

    public final void setEntryMode(String entryMode) {
        this.entryMode = entryMode;
    }

  	
	
	
    // The remaining members are optional attributes on this element, and absent ones stay null.
    @Attribute(required = false)
	public String identifier;
    
    public final String getIdentifier() {
        return identifier;
    }
    
    @SuppressWarnings("unused")
	private void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    

	@Attribute(required = false)
	private String  alias;

    @SuppressWarnings("unused")
	private String getAlias() {
        return alias;
    }

    @SuppressWarnings("unused")
	private void setAlias(String alias) {
        this.alias = alias;
    }

    
    @Attribute(required = false)
	public String  accountIdentifier;
    
    @SuppressWarnings("unused")
	private String getAccountIdentifier() {
        return accountIdentifier;
    }

    public final void setAccountIdentifier(String accountIdentifier) {
        this.accountIdentifier = accountIdentifier;
    }

    
    // Stored as given. Nothing here derives it from accountIdentifier, so the two can disagree if
    // set separately.
    @Attribute(required = false)
	public String maskedAccountIdentifier;

    public final String getMaskedAccountIdentifier() {
        return maskedAccountIdentifier;
    }

    @SuppressWarnings("unused")
	private void setMaskedAccountIdentifier(String maskedAccountIdentifier) {
        this.maskedAccountIdentifier = maskedAccountIdentifier;
    }

    
	@Attribute(required = false)
	private String  holderName;
	
    @SuppressWarnings("unused")
	private String getHolderName() {
        return holderName;
    }

    @SuppressWarnings("unused")
	private void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    
	@Attribute(required = false)
	private String  effectiveDate;

    @SuppressWarnings("unused")
	private String getEffectiveDate() {
        return effectiveDate;
    }

    @SuppressWarnings("unused")
	private void setEffectiveDate(String effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

  	
	

    // Kept as a string with no date parsing, as is effectiveDate.
    @Attribute(required = false)
	public String  expirationDate;
    
    public final String getExpirationDate() {
        return expirationDate;
    }

    public final void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    
	// A free string, not MeanOfPaymentTypeEnumeration. That enum has no toString() override, so
	// CARD.toString() yields "CARD", not "Card".
	@Attribute(required = false)
	public String  type;

    @SuppressWarnings("unused")
	private String getType() {
        return type;
    }

    public final void setType(String type) {
        this.type = type;
    }
}
