/*
 * Reply counterpart of XPDERequest, holding a required message header, a required response body
 * and an optional security trailer, in that order. A document missing the header or the body fails
 * to deserialize. The setters are private, so other code sets values through the public fields and
 * reads them through the getters.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Order(elements = { "messageHeader", "responseBody", "securityTrailer" })
public class XPDEResponse {

	@Element
	public MessageHeader messageHeader;

	@Element
	public ResponseBody responseBody;

	// Kept as a raw string. Nothing here checks or interprets its content.
	@Element(required = false)
	private String securityTrailer;

	public final MessageHeader getMessageHeader() {
		return messageHeader;
	}

	private void setMessageHeader(final MessageHeader messageHeader) {
		this.messageHeader = messageHeader;
	}

	public final ResponseBody getResponseBody() {
		return responseBody;
	}

	private void setResponseBody(final ResponseBody responseBody) {
		this.responseBody = responseBody;
	}

	private String getSecurityTrailer() {
		return securityTrailer;
	}

	private void setSecurityTrailer(final String securityTrailer) {
		this.securityTrailer = securityTrailer;
	}
}
