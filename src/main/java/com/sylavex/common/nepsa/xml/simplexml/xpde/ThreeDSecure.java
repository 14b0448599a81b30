/*
 * Holds the data exchanged during a 3-D Secure card authentication: the current step, the access
 * control server URL, merchant identification, the payer authentication request and response, and
 * the client's User-Agent and Accept headers. Each value is an optional string attribute that
 * Simple XML reads and writes. Nothing here checks formats or links the fields to one another;
 * every accessor is private, so outside code reaches the fields only through the framework.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Attribute;

public class ThreeDSecure {

    /**
     * Free text; no step values are enforced here.
     */
    @Attribute(required = false)
    private String threeDSecureStep;

    @Attribute(required = false)
    private String acsURL;

    @Attribute(required = false)
    private String merchantID;

    @Attribute(required = false)
    private String merchantURL;

    /**
     * Request and response payloads are kept as opaque text, with no decoding in this class.
     */
    @Attribute(required = false)
    private String paReq;

    @Attribute(required = false)
    private String paRes;

    /**
     * Browser headers are kept as plain strings, just as they would be sent.
     */
    @Attribute(required = false)
    private String userAgentHeader;

    @Attribute(required = false)
    private String acceptHeader;

    private String getThreeDSecureStep() {
        return threeDSecureStep;
    }

    private void setThreeDSecureStep(String threeDSecureStep) {
        this.threeDSecureStep = threeDSecureStep;
    }

    private String getAcsURL() {
        return acsURL;
    }

    private void setAcsURL(String acsURL) {
        this.acsURL = acsURL;
    }

    private String getMerchantID() {
        return merchantID;
    }

    private void setMerchantID(String merchantID) {
        this.merchantID = merchantID;
    }

    private String getMerchantURL() {
        return merchantURL;
    }

    private void setMerchantURL(String merchantURL) {
        this.merchantURL = merchantURL;
    }

    private String getPaReq() {
        return paReq;
    }

    private void setPaReq(String paReq) {
        this.paReq = paReq;
    }

    private String getPaRes() {
        return paRes;
    }

    private void setPaRes(String paRes) {
        this.paRes = paRes;
    }

    private String getUserAgentHeader() {
        return userAgentHeader;
    }

    private void setUserAgentHeader(String userAgentHeader) {
        this.userAgentHeader = userAgentHeader;
    }

    private String getAcceptHeader() {
        return acceptHeader;
    }

    private void setAcceptHeader(String acceptHeader) {
        this.acceptHeader = acceptHeader;
    }

}
