/*
 * Holds the result of one transaction as text fields (ids, codes, card data, amount, date, time,
 * STAN and response) plus a long timestamp and a currency. The id stays "-1" when no real value is
 * given, while the other setters store values as given.
 */
package com.sylavex;

import com.sylavex.common.client.model.Currency;

public final class TransactionDetails {
	/**
	 * Set to "-1" by the constructor; writing this public field directly skips the replacement
	 * done in setId.
	 */
	public String id;
	public String reference;
	public String authCode;
	public String merchantName;
	public String terminalId;
	public String cardNumber;
	public String expiry;
	/**
	 * Amount, date and time are stored as strings exactly as given, with no parsing or format
	 * check here.
	 */
	public String amount;
	public String date;
	public String time;
	public String stan;
	public String response;
	/**
	 * Stays 0 until setTimestamp is called, and this class does not fix its unit.
	 */
	public long timestamp;
	public Currency currency;

	public TransactionDetails() { this.id = "-1"; }

	/**
	 * Every getter is private, so code outside this class reads the public fields.
	 */
	@SuppressWarnings("unused")
	private String getId() {
		return id;
	}

	public final void setId(String id) {
		this.id = id;
		// Null or empty becomes "-1": setId("") and setId(null) both store "-1", while setId("42")
		// stores "42". A string of spaces is not empty, so it is kept.
		if (this.id == null || this.id.isEmpty()) this.id = "-1";
	}

	@SuppressWarnings("unused")
	private String getReference() {
		return reference;
	}

	public final void setReference(String reference) {
		this.reference = reference;
	}

	@SuppressWarnings("unused")
	private String getAuthCode() {
		return authCode;
	}

	public final void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	@SuppressWarnings("unused")
	private String getMerchantName() {
		return merchantName;
	}

	public final void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	@SuppressWarnings("unused")
	private String getTerminalId() {
		return terminalId;
	}

	public final void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	@SuppressWarnings("unused")
	private String getCardNumber() {
		return this.cardNumber;
	}

	public final void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	@SuppressWarnings("unused")
	private String getExpiry() {
		return this.expiry;
	}

	public final void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	@SuppressWarnings("unused")
	private String getAmount() {
		return amount;
	}

	public final void setAmount(String amount) {
		this.amount = amount;
	}

	@SuppressWarnings("unused")
	private String getDate() {
		return date;
	}

	public final void setDate(String date) {
		this.date = date;
	}

	@SuppressWarnings("unused")
	private String getTime() {
		return time;
	}

	public final void setTime(String time) {
		this.time = time;
	}

	@SuppressWarnings("unused")
	private String getStan() {
		return stan;
	}

	public final void setStan(String stan) {
		this.stan = stan;
	}

	@SuppressWarnings("unused")
	private String getResponse() {
		return response;
	}

	public final void setResponse(String response) {
		this.response = response;
	}

	@SuppressWarnings("unused")
	private long getTimestamp() { return timestamp; }

	public final void setTimestamp(long timestamp) { this.timestamp = timestamp; }

	@SuppressWarnings("unused")
	private Currency getCurrency() { return currency; }

	public final void setCurrency(Currency currency) { this.currency = currency; }
}
