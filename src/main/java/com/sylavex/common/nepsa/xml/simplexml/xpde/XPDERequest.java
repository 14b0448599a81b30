/*
 * Top-level shape of a request message, holding a message header, a request body and an optional
 * security trailer, which Simple XML writes in that order. The header and the body are required:
 * serializing with either one null fails in the framework, and so does reading a document that
 * lacks one.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Order(elements = { "messageHeader", "requestBody", "securityTrailer" })
public class XPDERequest {

	@Element
	public MessageHeader messageHeader;

	@Element
	public RequestBody requestBody;

	// Plain text element that is left out of the output when null.
	@Element(required = false)
	private String securityTrailer;

	public final MessageHeader getMessageHeader() {
		return messageHeader;
	}

	public final void setMessageHeader(final MessageHeader messageHeader) {
		this.messageHeader = messageHeader;
	}

	public final RequestBody getRequestBody() {
		return requestBody;
	}

	public final void setRequestBody(final RequestBody requestBody) {
		this.requestBody = requestBody;
	}

	private String getSecurityTrailer() {
		return securityTrailer;
	}

	private void setSecurityTrailer(final String securityTrailer) {
		this.securityTrailer = securityTrailer;
	}
}
