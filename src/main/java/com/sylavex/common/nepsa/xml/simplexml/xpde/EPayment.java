package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * Every member is optional. The threeDSecure child and all attributes stay null when absent, and
 * are omitted when written while null.
 */
public class EPayment {

    @Element(required = false)
    private ThreeDSecure threeDSecure;

    /**
     * URLs are held as plain strings; nothing here checks their form.
     */
    @Attribute(required = false)
    private String merchantURLSuccess;

    @Attribute(required = false)
    private String merchantURLError;

    @Attribute(required = false)
    private String merchantURLRefused;

    @Attribute(required = false)
    private String merchantURLStatus;

    /**
     * Header values are kept as text exactly as given.
     */
    @Attribute(required = false)
    private String userAgentHeader;

    @Attribute(required = false)
    private String acceptHeader;

    /**
     * Obtains the value of the threeDSecure property.
     * 
     * @return possible object is {@link ThreeDSecure }
     * 
     */
    private ThreeDSecure getThreeDSecure() {
        // Only private accessors exist, but Simple XML still maps these fields because it reads
        // and writes annotated fields directly.
        return this.threeDSecure;
    }

    /**
     * Sets the value of the threeDSecure property.
     * 
     * @param threeDSecure allowed object is {@link ThreeDSecure }
     * 
     */
    private void setThreeDSecure(ThreeDSecure threeDSecure) {
        this.threeDSecure = threeDSecure;
    }

    /**
     * Obtains the value of the merchantURLSuccess property.
     * 
     * @return possible object is {@link String }
     * 
     */
    private String getMerchantURLSuccess() {
        return this.merchantURLSuccess;
    }

    /**
     * Sets the value of the merchantURLSuccess property.
     * 
     * @param merchantURLSuccess allowed object is {@link String }
     * 
     */
    private void setMerchantURLSuccess(String merchantURLSuccess) {
        this.merchantURLSuccess = merchantURLSuccess;
    }

    /**
     * Obtains the value of the merchantURLError property.
     * 
     * @return possible object is {@link String }
     * 
     */
    private String getMerchantURLError() {
        return this.merchantURLError;
    }

    /**
     * Sets the value of the merchantURLError property.
     * 
     * @param merchantURLError allowed object is {@link String }
     * 
     */
    private void setMerchantURLError(String merchantURLError) {
        this.merchantURLError = merchantURLError;
    }

    /**
     * Obtains the value of the merchantURLRefused property.
     * 
     * @return possible object is {@link String }
     * 
     */
    private String getMerchantURLRefused() {
        return this.merchantURLRefused;
    }

    /**
     * Sets the value of the merchantURLRefused property.
     * 
     * @param merchantURLRefused allowed object is {@link String }
     * 
     */
    private void setMerchantURLRefused(String merchantURLRefused) {
        this.merchantURLRefused = merchantURLRefused;
    }

    /**
     * Obtains the value of the merchantURLStatus property.
     * 
     * @return possible object is {@link String }
     * 
     */
    private String getMerchantURLStatus() {
        return this.merchantURLStatus;
    }

    /**
     * Sets the value of the merchantURLStatus property.
     * 
     * @param merchantURLStatus allowed object is {@link String }
     * 
     */
    private void setMerchantURLStatus(String merchantURLStatus) {
        this.merchantURLStatus = merchantURLStatus;
    }

    /**
     * Obtains the value of the userAgentHeader property.
     * 
     * @return possible object is {@link String }
     * 
     */
    private String getUserAgentHeader() {
        return this.userAgentHeader;
    }

    /**
     * Sets the value of the userAgentHeader property.
     * 
     * @param userAgentHeader allowed object is {@link String }
     * 
     */
    private void setUserAgentHeader(String userAgentHeader) {
        this.userAgentHeader = userAgentHeader;
    }

    /**
     * Obtains the value of the acceptHeader property.
     * 
     * @return possible object is {@link String }
     * 
     */
    private String getAcceptHeader() {
        return this.acceptHeader;
    }

    /**
     * Sets the value of the acceptHeader property.
     * 
     * @param acceptHeader allowed object is {@link String }
     * 
     */
    private void setAcceptHeader(String acceptHeader) {
        this.acceptHeader = acceptHeader;
    }
}
