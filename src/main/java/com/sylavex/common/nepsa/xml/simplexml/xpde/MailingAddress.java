package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Attribute;

/**
 * Every member is an optional attribute, so any subset may appear and absent ones stay null. No
 * explicit names are given, so each XML attribute name is the field name, and renaming a field
 * changes the wire format.
 */
public class MailingAddress {
	
	/**
	 * Accessors in this class are private, so only code inside the class or deserialization
	 * touches these fields.
	 */
	@Attribute(required=false)
	private String label;

    /**
     * Returns the value of the '<em><b>Label</b></em>' attribute.
     * 
     * @return the value of the '<em>Label</em>' attribute.
     * 
     */
    @SuppressWarnings("unused")
	private String getLabel() {
        return label;
    }

    /**
     * Sets the value of the '{@link MailingAddress#getLabel <em>Label</em>}'
     * attribute.
     * 
     * @param label
     *            the new value of the '<em>Label</em>' attribute.
     * 
     */
    @SuppressWarnings("unused")
	private void setLabel(String label) {
        this.label = label;
    }

    
	/**
	 * Named _default because default is a reserved word in Java. The attribute name comes from the
	 * field, so it is read and written as _default. Being a Boolean, an absent attribute gives
	 * null, not false.
	 */
	@Attribute(required=false)
	private Boolean  _default;

    /**
     * Returns the value of the '<em><b>Default</b></em>' attribute.
     * 
     * @return the value of the '<em>Default</em>' attribute.
     * 
     */
    @SuppressWarnings("unused")
	private Boolean getDefault() {
        return _default;
    }

    /**
     * Sets the value of the '{@link MailingAddress#getDefault
     * <em>Default</em>}' attribute.
     * 
     * @param _default
     *            the new value of the '<em>Default</em>' attribute.
     * 
     */
    @SuppressWarnings("unused")
	private void setDefault(Boolean _default) {
        this._default = _default;
    }

    
	/**
	 * Typed as GenderTypeEnumeration, so only that enum's constants can be held. Absent means
	 * null, not UNSPECIFIED.
	 */
	@Attribute(required=false)
	private GenderTypeEnumeration gender;

    /**
     * Returns the value of the '<em><b>Gender</b></em>' attribute.
     * 
     * @return the value of the '<em>Gender</em>' attribute.
     * 
     */
    private GenderTypeEnumeration getGender() {
        return gender;
    }

    /**
     * Sets the value of the '{@link MailingAddress#getGender
     * <em>Gender</em>}' attribute.
     * 
     * @param gender
     *            the new value of the '<em>Gender</em>' attribute.
     * 
     */
    private void setGender(GenderTypeEnumeration gender) {
        this.gender = gender;
    }

    
	/**
	 * Name parts are separate free-text attributes. Nothing here joins, trims or validates them.
	 */
	@Attribute(required=false)
	private String firstName;

    /**
     * Returns the value of the '<em><b>First Name</b></em>' attribute.
     * 
     * @return the value of the '<em>First Name</em>' attribute.
     * 
     */
    private String getFirstName() {
        return firstName;
    }

    /**
     * Sets the value of the '{@link MailingAddress#getFirstName
     * <em>First Name</em>}' attribute.
     * 
     * @param firstName
     *            the new value of the '<em>First Name</em>' attribute.
     * 
     */
    private void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    
	@Attribute(required=false)
	private String lastName;

    /**
     * Returns the value of the '<em><b>Last Name</b></em>' attribute.
     * 
     * @return the value of the '<em>Last Name</em>' attribute.
     * 
     */
    private String getLastName() {
        return lastName;
    }

    /**
     * Sets the value of the '{@link MailingAddress#getLastName <em>Last Name</em>}'
     * attribute.
     * 
     * @param lastName
     *            the new value of the '<em>Last Name</em>' attribute.
     * 
     */
    private void setLastName(String lastName) {
        this.lastName = lastName;
    }

    
	/**
	 * Free text kept as given, independent of the person's name fields.
	 */
	@Attribute(required=false)
	private String companyName;

    /**
     * Returns the value of the '<em><b>Company Name</b></em>' attribute.
     * 
     * @return the value of the '<em>Company Name</em>' attribute.
     * 
     */
    private String getCompanyName() {
        return companyName;
    }

    @SuppressWarnings("unused")
	private void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    
	@Attribute(required=false)
	private String addressLine1;

    /**
     * Returns the value of the '<em><b>Address Line1</b></em>' attribute.
     * 
     * @return the value of the '<em>Address Line1</em>' attribute.
     * 
     */
    private String getAddressLine1() {
        return addressLine1;
    }

    /**
     * Sets the value of the '{@link MailingAddress#getAddressLine1
     * <em>Address Line1</em>}' attribute.
     * 
     * @param addressLine1
     *            the new value of the '<em>Address Line1</em>' attribute.
     * 
     */
    private void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    
	@Attribute(required=false)
	private String addressLine2;

    /**
     * Returns the value of the '<em><b>Address Line2</b></em>' attribute.
     * 
     * @return the value of the '<em>Address Line2</em>' attribute.
     * 
     */
    private String getAddressLine2() {
        return addressLine2;
    }

    /**
     * Sets the value of the '{@link MailingAddress#getAddressLine2
     * <em>Address Line2</em>}' attribute.
     * 
     * @param addressLine2
     *            the new value of the '<em>Address Line2</em>' attribute.
     * 
     */
    private void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    
	/**
	 * Kept as a string, so leading zeros and letters survive. No format check is made.
	 */
	@Attribute(required=false)
	private String zipCodeAddress;

    /**
     * Returns the value of the '<em><b>Zip Code Address</b></em>' attribute.
     * 
     * @return the value of the '<em>Zip Code Address</em>' attribute.
     * 
     */
    private String getZipCodeAddress() {
        return zipCodeAddress;
    }

    /**
     * Sets the value of the '{@link MailingAddress#getZipCodeAddress
     * <em>Zip Code Address</em>}' attribute.
     * 
     * @param zipCodeAddress
     *            the new value of the '<em>Zip Code Address</em>' attribute.
     * 
     */
    private void setZipCodeAddress(String zipCodeAddress) {
        this.zipCodeAddress = zipCodeAddress;
    }

    
	/**
	 * Free text with no link enforced to the zip code.
	 */
	@Attribute(required=false)
	private String  cityAddress;

    /**
     * Returns the value of the '<em><b>City Address</b></em>' attribute.
     * 
     * @return the value of the '<em>City Address</em>' attribute.
     * 
     */
    private String getCityAddress() {
        return cityAddress;
    }

    /**
     * Sets the value of the '{@link MailingAddress#getCityAddress
     * <em>City Address</em>}' attribute.
     * 
     * @param cityAddress
     *            the new value of the '<em>City Address</em>' attribute.
     * 
     */
    private void setCityAddress(String cityAddress) {
        this.cityAddress = cityAddress;
    }

    
	/**
	 * state and country are free text. No code list is enforced in this class.
	 */
	@Attribute(required=false)
	private String  state;

    /**
     * Returns the value of the '<em><b>State</b></em>' attribute.
     * 
     * @return the value of the '<em>State</em>' attribute.
     * 
     */
    private String getState() {
        return state;
    }

    /**
     * Sets the value of the '{@link MailingAddress#getState <em>State</em>}'
     * attribute.
     * 
     * @param state
     *            the new value of the '<em>State</em>' attribute.
     * 
     */
    private void setState(String state) {
        this.state = state;
    }

    
	@Attribute(required=false)
	private String  country;

    /**
     * Returns the value of the '<em><b>Country</b></em>' attribute.
     * 
     * @return the value of the '<em>Country</em>' attribute.
     * 
     */
    private String getCountry() {
        return country;
    }

    /**
     * Sets the value of the '{@link MailingAddress#getCountry
     * <em>Country</em>}' attribute.
     * 
     * @param country
     *            the new value of the '<em>Country</em>' attribute.
     * 
     */
    private void setCountry(String country) {
        this.country = country;
    }

    
	/**
	 * Free text with no length limit imposed here.
	 */
	@Attribute(required=false)
	private String  additionalInformation;

    /**
     * Returns the value of the '<em><b>Additional Information</b></em>'
     * attribute.
     * 
     * @return the value of the '<em>Additional Information</em>' attribute.
     * 
     */
    private String getAdditionalInformation() {
        return additionalInformation;
    }

    /**
     * Sets the value of the '{@link MailingAddress#getAdditionalInformation
     * <em>Additional Information</em>}' attribute.
     * 
     * @param additionalInformation
     *            the new value of the '<em>Additional Information</em>'
     *            attribute.
     * 
     */
    private void setAdditionalInformation(String additionalInformation) {
        this.additionalInformation = additionalInformation;
    }

    
}
