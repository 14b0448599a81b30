/*
 * Extends SylavexResponse with a list of transaction details and a list of receipts. Both stay
 * null until their setters store the given list references.
 */
package com.sylavex;

import com.sylavex.common.client.model.SylavexResponse;

import java.util.List;

public final class TransactionResponse2 extends SylavexResponse {
	public List<TransactionDetails> transactions;
	public List<ReceiptInfo> receipts;

	/**
	 * Passes the status and result codes straight to SylavexResponse and does not create the
	 * lists.
	 */
	public TransactionResponse2(String status, List<Integer> extendedResultCodes) {
		super(status, extendedResultCodes);
	}

	@SuppressWarnings("unused")
	private List<TransactionDetails> getTransactions() {
		return this.transactions;
	}

	public final void setTransactions(List<TransactionDetails> transactions) {
		this.transactions = transactions;
	}

	@SuppressWarnings("unused")
	private List<ReceiptInfo> getReceipts() {
		return this.receipts;
	}

	public final void setReceipts(List<ReceiptInfo> receipts) {
		this.receipts = receipts;
	}
}
