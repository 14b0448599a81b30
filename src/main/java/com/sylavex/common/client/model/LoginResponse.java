/*
 * Login result that adds session tokens, access level, currencies, a property map, merchant label,
 * a local transaction count and a terminal serial number to the global status and extended results
 * held by SylavexResponse. Every value comes from the constructor and this class has no setters;
 * the list and map are kept by reference, not copied.
 */
package com.sylavex.common.client.model;

import java.util.List;
import java.util.Map;

public class LoginResponse extends SylavexResponse {

	private final String token;
	private final String permanentToken;
	private final int accessLevel;
	private final List<Currency> currencyList;
	private final Map<String, String> propertyMap;
	private int localTransactionsCount;
	private final String merchantLabel;
	private final String terminalSerialNumber;
	
	/**
	 * Passes the status text and result codes up to SylavexResponse, whose getters convert them
	 * when called.
	 */
	public LoginResponse(String globalStatus, List<Integer> extendedResultList, String token, String permanentToken, List<Currency> currencyList, int accessLevel, Map<String, String> propertyMap, String merchantLabel, int localTransactionsCount, String terminalSerialNumber) {
		super(globalStatus, extendedResultList);
		this.token = token;
		this.permanentToken = permanentToken;
		this.currencyList = currencyList;
		this.accessLevel = accessLevel;
		this.propertyMap = propertyMap;
		this.merchantLabel = merchantLabel;
		this.localTransactionsCount = localTransactionsCount;
		this.terminalSerialNumber = terminalSerialNumber;
	}

	public String getToken() {
		return token;
	}

	public String getPermanentToken() {
		return permanentToken;
	}

	public int getAccessLevel() {
		return accessLevel;
	}

	public List<Currency> getCurrencyList() {
		return currencyList;
	}

	public Map<String, String> getPropertyMap() {
		return propertyMap;
	}

	public int getLocalTransactionsCount() {
		return localTransactionsCount;
	}

	/**
	 * @return the merchantLabel
	 */
	public String getMerchantLabel() {
		return merchantLabel;
	}

	/**
	 * Prepends the superclass dump, then the token, the count only when it is zero or more, and
	 * each currency followed by '|', e.g. EUR/2/978|USD/2/840|. The permanent token, access level,
	 * properties, label and serial number are left out.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("LoginResponse:");sb.append('\n');
		sb.append(super.toString());
		if (token != null) {
			sb.append("token:");sb.append(token);sb.append('\n');
		}
		if (localTransactionsCount >= 0) {
			sb.append("localTransactionsCount:");sb.append(localTransactionsCount);sb.append('\n');
		}
		if (currencyList != null && !currencyList.isEmpty()) {
			sb.append("currencyList:");
			for (Currency x : currencyList) {
				sb.append(x);sb.append('|');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	public String getTerminalSerialNumber() {
		return terminalSerialNumber;
	}
}
