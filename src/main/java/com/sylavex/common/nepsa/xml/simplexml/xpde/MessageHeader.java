package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Attribute;

public class MessageHeader {
	@Attribute
	public String protocolVersion;

	/**
	 * Optional; null when absent.
	 */
	@Attribute(required = false)
	public String protocolMode;

	/**
	 * A plain string, not MessageTypeEnumeration. That enum's toString() yields the wire value,
	 * for example "GetData" for GET_DATA. Nothing here checks that the string is one of those
	 * values.
	 */
	@Attribute
	public String messageType;

	@Attribute(required = false)
	public String subMessageType;

	/**
	 * Kept as a string, so leading zeros survive. Nothing here increments, parses or validates it.
	 */
	@Attribute
	public String serviceSequenceNumber;

	@Attribute(required = false)
	public String merchantIdentifier;

	/**
	 * Private with private accessors, so it is set only from inside this class or by
	 * deserialization, as are paymentSystemIdentifier and extendedIdentifier.
	 */
	@Attribute(required = false)
	private String terminalIdentifier;

	@Attribute(required = false)
	private String paymentSystemIdentifier;

	@Attribute(required = false)
	private String extendedIdentifier;

	/**
	 * Returns the value of the '<em><b>Protocol Version</b></em>' attribute.
	 * 
	 * @return the value of the '<em>Protocol Version</em>' attribute.
	 * @see #setProtocolVersion(String)
	 */
	private String getProtocolVersion() {
		// Serialization reads the annotated fields directly, so these accessors are not involved.
		return protocolVersion;
	}

	/**
	 * Sets the value of the '{@link MessageHeader#getProtocolVersion <em>
	 * Protocol Version</em>}' attribute.
	 * 
	 * @param protocolVersion
	 *            the new value of the '<em>Protocol Version</em>' attribute.
	 * @see #getProtocolVersion()
	 */
	public final void setProtocolVersion(String protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	/**
	 * Returns the value of the '<em><b>Protocol Mode</b></em>' attribute.
	 * 
	 * @return the value of the '<em>Protocol Mode</em>' attribute.
	 * @see #setProtocolMode(String)
	 */
	private String getProtocolMode() {
		return protocolMode;
	}

	/**
	 * Sets the value of the '{@link MessageHeader#getProtocolMode <em>Protocol
	 * Mode</em>}' attribute.
	 * 
	 * @param protocolMode
	 *            the new value of the '<em>Protocol Mode</em>' attribute.
	 * @see #getProtocolMode()
	 */
	public final void setProtocolMode(String protocolMode) {
		this.protocolMode = protocolMode;
	}

	/**
	 * Returns the value of the '<em><b>Message Type</b></em>' attribute.
	 * 
	 * @return the value of the '<em>Message Type</em>' attribute.
	 * @see #setMessageType(String)
	 */
	public final String getMessageType() {
		return messageType;
	}

	/**
	 * Sets the value of the '{@link MessageHeader#getMessageType <em>Message
	 * Type</em>}' attribute.
	 * 
	 * @param messageType
	 *            the new value of the '<em>Message Type</em>' attribute.
	 * @see #getMessageType()
	 */
	public final void setMessageType(String messageType) {
		// Accepts any string, including null. The required rule is applied when the XML is read,
		// not in this setter.
		this.messageType = messageType;
	}

	/**
	 * Returns the value of the '<em><b>Sub Message Type</b></em>' attribute.
	 * 
	 * @return the value of the '<em>Sub Message Type</em>' attribute.
	 * @see #setSubMessageType(String)
	 */
	@SuppressWarnings("unused")
	private String getSubMessageType() {
		return subMessageType;
	}

	/**
	 * Sets the value of the '{@link MessageHeader#getSubMessageType <em>Sub
	 * Message Type</em>}' attribute.
	 * 
	 * @param subMessageType
	 *            the new value of the '<em>Sub Message Type</em>' attribute.
	 * @see #getSubMessageType()
	 */
	public final void setSubMessageType(String subMessageType) {
		this.subMessageType = subMessageType;
	}

	/**
	 * Returns the value of the '<em><b>Service Sequence Number</b></em>' attribute.
	 * 
	 * @return the value of the '<em>Service Sequence Number</em>' attribute.
	 * @see #setServiceSequenceNumber(String)
	 */
	@SuppressWarnings("unused")
	private String getServiceSequenceNumber() {
		return serviceSequenceNumber;
	}

	/**
	 * Sets the value of the '{@link MessageHeader#getServiceSequenceNumber <em>
	 * Service Sequence Number</em>}' attribute.
	 * 
	 * @param serviceSequenceNumber
	 *            the new value of the '<em>Service Sequence Number</em>'
	 *            attribute.
	 * @see #getServiceSequenceNumber()
	 */
	public final void setServiceSequenceNumber(String serviceSequenceNumber) {
		this.serviceSequenceNumber = serviceSequenceNumber;
	}

	/**
	 * Returns the value of the '<em><b>Merchant Identifier</b></em>' attribute.
	 * 
	 * @return the value of the '<em>Merchant Identifier</em>' attribute.
	 * @see #setMerchantIdentifier(String)
	 */
	public final String getMerchantIdentifier() {
		return merchantIdentifier;
	}

	/**
	 * Sets the value of the '{@link MessageHeader#getMerchantIdentifier <em>
	 * Merchant Identifier</em>}' attribute.
	 * 
	 * @param merchantIdentifier
	 *            the new value of the '<em>Merchant Identifier</em>' attribute.
	 * @see #getMerchantIdentifier()
	 */
	public final void setMerchantIdentifier(String merchantIdentifier) {
		// The public field and the setter reach the same value, and neither checks it.
		this.merchantIdentifier = merchantIdentifier;
	}

	/**
	 * Returns the value of the '<em><b>Terminal Identifier</b></em>' attribute.
	 * 
	 * @return the value of the '<em>Terminal Identifier</em>' attribute.
	 * @see #setTerminalIdentifier(String)
	 */
	@SuppressWarnings("unused")
	private String getTerminalIdentifier() {
		return terminalIdentifier;
	}

	/**
	 * Sets the value of the '{@link MessageHeader#getTerminalIdentifier <em>
	 * Terminal Identifier</em>}' attribute.
	 * 
	 * @param terminalIdentifier
	 *            the new value of the '<em>Terminal Identifier</em>' attribute.
	 * @see #getTerminalIdentifier()
	 */
	@SuppressWarnings("unused")
	private void setTerminalIdentifier(String terminalIdentifier) {
		this.terminalIdentifier = terminalIdentifier;
	}

	/**
	 * Returns the value of the '<em><b>Payment System Identifier</b></em>'
	 * attribute.
	 * 
	 * @return the value of the '<em>Payment System Identifier</em>' attribute.
	 * @see #setPaymentSystemIdentifier(String)
	 */
	@SuppressWarnings("unused")
	private String getPaymentSystemIdentifier() {
		return paymentSystemIdentifier;
	}

	/**
	 * Sets the value of the '{@link MessageHeader#getPaymentSystemIdentifier <em>
	 * Payment System Identifier</em>}' attribute.
	 * 
	 * @param paymentSystemIdentifier
	 *            the new value of the '<em>Payment System Identifier</em>'
	 *            attribute.
	 * @see #getPaymentSystemIdentifier()
	 */
	@SuppressWarnings("unused")
	private void setPaymentSystemIdentifier(String paymentSystemIdentifier) {
		this.paymentSystemIdentifier = paymentSystemIdentifier;
	}

	/**
	 * Returns the value of the '<em><b>Extended Identifier</b></em>' attribute.
	 * 
	 * @return the value of the '<em>Extended Identifier</em>' attribute.
	 * @see #setExtendedIdentifier(String)
	 */
	@SuppressWarnings("unused")
	private String getExtendedIdentifier() {
		return extendedIdentifier;
	}

	/**
	 * Sets the value of the '{@link MessageHeader#getExtendedIdentifier <em>
	 * Extended Identifier</em>}' attribute.
	 * 
	 * @param extendedIdentifier
	 *            the new value of the '<em>Extended Identifier</em>' attribute.
	 * @see #getExtendedIdentifier()
	 */
	@SuppressWarnings("unused")
	private void setExtendedIdentifier(String extendedIdentifier) {
		this.extendedIdentifier = extendedIdentifier;
	}

}
