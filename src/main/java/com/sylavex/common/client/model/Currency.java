/*
 * Mutable currency descriptor holding an alphabetic code, a fraction value and a numeric code,
 * each changeable through setters and rendered by toString as slash-separated values.
 */
package com.sylavex.common.client.model;

public class Currency {

	
	private String alphaCode;
	private int fraction;
	private int numericalCode;
	
	public Currency(String alphaCode, int fraction, int numericalCode) {
		super();
		this.alphaCode = alphaCode;
		this.fraction = fraction;
		this.numericalCode = numericalCode;
	}
	
	public String getAlphaCode() {
		return alphaCode;
	}
	public void setAlphaCode(String alphaCode) {
		this.alphaCode = alphaCode;
	}
	public int getFraction() {
		return fraction;
	}
	public void setFraction(int fraction) {
		this.fraction = fraction;
	}
	public int getNumericalCode() {
		return numericalCode;
	}
	public void setNumericalCode(int numericalCode) {
		this.numericalCode = numericalCode;
	}
	
	/**
	 * Joins the three fields with '/', e.g. alphaCode "EUR", fraction 2, numericalCode 978 gives
	 * EUR/2/978; a null alphaCode prints as null. LoginResponse joins these strings with '|'.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(alphaCode);sb.append('/');
		sb.append(fraction);sb.append('/');
		sb.append(numericalCode);
		return sb.toString();
	}
}
