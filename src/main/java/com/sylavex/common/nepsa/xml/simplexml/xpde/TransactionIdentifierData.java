/*
 * Pairs a payment-side identifier and a merchant-side identifier, both of one shared type, under a
 * single XML element mapped by Simple XML through its fields. TransactionData uses this type for
 * two fields, the transaction identifier and the reference identifier, so a change to this class
 * alters both of those elements.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * The payment identifier is always written before the merchant identifier, and either may be
 * absent.
 */
@Order(elements = { "paymentTransactionIdentifier",
		"merchantTransactionIdentifier" })
public class TransactionIdentifierData {

	@Element(required = false)
	public SystemTransactionIdentifier paymentTransactionIdentifier;
	@Element(required = false)
	public SystemTransactionIdentifier merchantTransactionIdentifier;

	public final SystemTransactionIdentifier getPaymentTransactionIdentifier() {
		return paymentTransactionIdentifier;
	}

	public final void setPaymentTransactionIdentifier(
			final SystemTransactionIdentifier paymentTransactionIdentifier) {
		this.paymentTransactionIdentifier = paymentTransactionIdentifier;
	}

	public final SystemTransactionIdentifier getMerchantTransactionIdentifier() {
		return merchantTransactionIdentifier;
	}

	public final void setMerchantTransactionIdentifier(
			final SystemTransactionIdentifier merchantTransactionIdentifier) {
		this.merchantTransactionIdentifier = merchantTransactionIdentifier;
	}
}
