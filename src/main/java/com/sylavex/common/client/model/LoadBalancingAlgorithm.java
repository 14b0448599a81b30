/*
 * Selection strategy paired with the URL list in LoginRequest, each carrying a numeric code from 1
 * to 3.
 */
package com.sylavex.common.client.model;

public enum LoadBalancingAlgorithm {
	FIRST_ALIVE(1),
	LAST_ALIVE(2),
	ROUND_ROBIN(3);
	
	public int code;
	
	private LoadBalancingAlgorithm(int code) {
		this.code = code;
	}
	
	public final int getCode() {
		return code;
	}
}
