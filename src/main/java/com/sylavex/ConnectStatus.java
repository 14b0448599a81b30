/*
 * Four connection outcomes; copyValues returns a cloned array, so callers' changes never reach the
 * enum.
 */
package com.sylavex;

public enum ConnectStatus {
	CANCELLED, 
	WRONG_URL, 
	CONNECTION_FAILED, 
	SUCCEEDED;
	
	public static ConnectStatus[] copyValues() {
		return values().clone();
	}
	
	private static ConnectStatus fromName(final String name) {
		return Enum.valueOf(ConnectStatus.class, name);
	}
}
