package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Element;

/**
 * A transaction as one system knows it: its identifier and its local time.
 */
public class SystemTransactionIdentifier {

	@Element(required = false)
	public String transactionIdentifier;
	@Element(required = false)
	public String transactionLocalTime;
}
