package com.sylavex;

import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.SylavexRequest;
import com.sylavex.common.client.model.TransactionRequest;

/**
 * Renders minor-unit amounts with a comma as decimal separator and the currency sign after a
 * space.
 */
public final class AmountFormatter {
	public static String format(final long amount, final Currency currency) {
		String formatAmount;
		// A null currency is formatted as euros with two decimals.
		if (currency != null) {
			formatAmount = formatAmount(amount, currency.getNumericalCode(), currency.getFraction(), currency.getAlphaCode());
		}
		else {
			formatAmount = formatAmount(amount, 978, 2, "EUR");
		}
		return formatAmount;
	}
	
	private static String formatAmount(final long amount, final int currencyCode, final int fraction, final String alphaCode) {
		String symbol;
		switch (currencyCode) {
			case 392: {
				symbol = " \u00a5";
				break;
			}
			case 756: {
				symbol = " Fr";
				break;
			}
			case 826: {
				symbol = " \u00a3";
				break;
			}
			case 840: {
				symbol = " $";
				break;
			}
			case 978: {
				symbol = " \u20ac";
				break;
			}
			// Any other numeric code shows its alpha code after a space.
			default: {
				symbol = " " + alphaCode;
				break;
			}
		}
		// With fraction 2, 1234 gives "12,34 €" and 5 gives "0,05 €", the loop padding one zero
		// after "0,".
		final String digits = Long.toString(amount);
		if (digits.length() <= fraction) {
			String prefix = "0,";
			for (int i = fraction; i > digits.length(); i--) {
				prefix = prefix + "0";
			}
			return prefix + amount + symbol;
		}
		if (fraction == 0) {
			return digits + symbol;
		}
		return digits.substring(0, digits.length() - fraction) + "," + digits.substring(digits.length() - fraction, digits.length()) + symbol;
	}
	
	/**
	 * Only a TransactionRequest carries an amount; anything else, null included, gives an empty
	 * string.
	 */
	private static String formatRequestAmount(final SylavexRequest sylavexRequest) {
		String format;
		if (sylavexRequest instanceof TransactionRequest) {
			final TransactionRequest transactionRequest = (TransactionRequest)sylavexRequest;
			format = format(transactionRequest.getAmount(), transactionRequest.getCurrency());
		}
		else {
			format = "";
		}
		return format;
	}
	
	/**
	 * Drops CR, turns each LF into <br/> and wraps in <pre> unless one is already present. Null is
	 * returned as is.
	 */
	private static String toHtmlPre(String text) {
		if (text != null) {
			text = text.replaceAll("\r", "");
			text = text.replaceAll("\n", "<br/>");
			if (!text.contains("<pre>")) {
				text = "<pre>" + text + "</pre>";
			}
		}
		return text;
	}
}
