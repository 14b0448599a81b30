package com.sylavex.common.nepsa.xml.simplexml.xpde;

/**
 * Data for a mobile payment
 */
public class MobileData {
	
	/**
	 * None of these fields carries a Simple XML annotation, unlike the other classes in this
	 * package. All of them are private strings with private accessors, null until set from inside
	 * this class.
	 */
	private String countryCode;
	
    /**
     * Returns the value of the '<em><b>Country Code</b></em>' attribute.
     * 
     * @return the value of the '<em>Country Code</em>' attribute.
     * @see #setCountryCode(String)
     * 
     */
    @SuppressWarnings("unused")
	private String getCountryCode() {
        return countryCode;
    }

    /**
     * Sets the value of the '{@link MobileData#getCountryCode
     * <em>Country Code</em>}' attribute.
     * 
     * @param countryCode
     *            the new value of the '<em>Country Code</em>' attribute.
     * @see #getCountryCode()
     * 
     */
    @SuppressWarnings("unused")
	private void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * countryCode and networkCode are independent strings. Nothing checks that they belong
     * together.
     */
    private String networkCode;

    /**
     * Returns the value of the '<em><b>Network Code</b></em>' attribute.
     * 
     * @return the value of the '<em>Network Code</em>' attribute.
     * @see #setNetworkCode(String)
     * 
     */
    @SuppressWarnings("unused")
	private String getNetworkCode() {
        return networkCode;
    }

    /**
     * Sets the value of the '{@link MobileData#getNetworkCode
     * <em>Network Code</em>}' attribute.
     * 
     * @param networkCode
     *            the new value of the '<em>Network Code</em>' attribute.
     * @see #getNetworkCode()
     * 
     */
    @SuppressWarnings("unused")
	private void setNetworkCode(String networkCode) {
        this.networkCode = networkCode;
    }

    /**
     * Stored as given. Nothing here applies or checks the masking.
     */
    private String maskedMSISDN;

    /**
     * Returns the value of the '<em><b>Masked Msisdn</b></em>' attribute.
     * 
     * @return the value of the '<em>Masked Msisdn</em>' attribute.
     * @see #setMaskedMsisdn(String)
     * 
     */
    @SuppressWarnings("unused")
	private String getMaskedMsisdn() {
        return maskedMSISDN;
    }

    /**
     * Sets the value of the '{@link MobileData#getMaskedMsisdn
     * <em>Masked Msisdn</em>}' attribute.
     * 
     * @param maskedMSISDN
     *            the new value of the '<em>Masked Msisdn</em>' attribute.
     * @see #getMaskedMsisdn()
     * 
     */
    @SuppressWarnings("unused")
  	private void setMaskedMsisdn(String maskedMSISDN) {
        this.maskedMSISDN = maskedMSISDN;
    }
    
    /**
     * A free string. No coordinate format is parsed or checked.
     */
    private String geoLocation;

    /**
     * Returns the value of the '<em><b>Geo Location</b></em>' attribute.
     * 
     * @return the value of the '<em>Geo Location</em>' attribute.
     * @see #setGeoLocation(String)
     * 
     */
    @SuppressWarnings("unused")
	private String getGeoLocation() {
        return geoLocation;
    }


    /**
     * Sets the value of the '{@link MobileData#getGeoLocation <em>Geo
     * Location</em>}' attribute.
     * 
     * @param geoLocation
     *            the new value of the '<em>Geo Location</em>' attribute.
     * @see #getGeoLocation()
     * 
     */
    @SuppressWarnings("unused")
	private void setGeoLocation(String geoLocation) {
        this.geoLocation = geoLocation;
    }

   
    /**
     * imsi and imei are kept as strings, so leading zeros are preserved. No length or check-digit
     * validation is done.
     */
    private String imsi;

    /**
     * Returns the value of the '<em><b>Imsi</b></em>' attribute.
     * 
     * @return the value of the '<em>Imsi</em>' attribute.
     * @see #setImsi(String)
     * 
     */
    @SuppressWarnings("unused")
	private String getImsi() {
        return imsi;
    }

    /**
     * Sets the value of the '{@link MobileData#getImsi <em>Imsi</em>}'
     * attribute.
     * 
     * @param imsi
     *            the new value of the '<em>Imsi</em>' attribute.
     * @see #getImsi()
     * 
     */
    @SuppressWarnings("unused")
	private void setImsi(String imsi) {
        this.imsi = imsi;
    }

    
    private String imei;

    /**
     * Returns the value of the '<em><b>Imei</b></em>' attribute.
     * 
     * @return the value of the '<em>Imei</em>' attribute.
     * @see #setImei(String)
     * 
     */
    @SuppressWarnings("unused")
	private String getImei() {
        return imei;
    }

    /**
     * Sets the value of the '{@link MobileData#getImei <em>Imei</em>}'
     * attribute.
     * 
     * @param imei
     *            the new value of the '<em>Imei</em>' attribute.
     * @see #getImei()
     * 
     */
    @SuppressWarnings("unused")
  	private void setImei(String imei) {
        this.imei = imei;
    }


}
