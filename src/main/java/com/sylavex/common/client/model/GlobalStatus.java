/*
 * Four outcome states parsed from the status text a SylavexResponse carries.
 */
package com.sylavex.common.client.model;

public enum GlobalStatus {
	SUCCESS("Success"), REFUSED("Refused"), ERROR("Error"), INTERMEDIATE("Intermediate");
	
	private String text;
	
	private GlobalStatus(String text) {
		this.text = text;
	}
	
	private String getText() {
		return text;
	}

	/**
	 * Exact, case-sensitive match against the stored text, so "Success" maps to SUCCESS but
	 * "SUCCESS" or null yields null.
	 */
	public static GlobalStatus fromString(String text) {
		if (text != null)
			for (GlobalStatus b : GlobalStatus.values()) 
				if (b.text.equals(text)) 
					return b;
		return null;
	}
}
