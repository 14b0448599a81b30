/*
 * Turns a long amount in minor units into display text such as "123,45 €", with a comma as decimal
 * separator and a suffix symbol chosen by the currency's numeric code, or " " plus the alpha code
 * when no symbol is listed. The public formatAmount(long, Currency) and format reach the same text
 * through separate private helpers. A null currency falls back to code 978, two decimals and
 * "EUR". formatRequestAmount applies this to a TransactionRequest and returns an empty string for
 * any other request.
 */
package com.sylavex;

import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.SylavexRequest;
import com.sylavex.common.client.model.TransactionRequest;

public final class AmountFormatter
{

    public static String formatAmount(final long amount, final Currency cur)
    {
        if (cur != null)
        {
            return formatWithSymbol(amount,
                                    cur.getNumericalCode(),
                                    cur.getFraction(),
                                    cur.getAlphaCode());
        }
        else
        {
            return formatWithSymbol(amount,
                    978,
                    2,
                    "EUR");
        }
    }

    /**
     * The last fractionDigits characters of the digit string become the decimals. Example: 12345
     * with 2 fraction digits splits into "123" and "45", giving "123,45 €". With 0 fraction digits
     * the digits are returned unchanged before the symbol.
     */
    private static String formatWithSymbol(long amount, int numericalCode, int fractionDigits, String alphaCode)
    {
        String symbol;
        String value;
        switch (numericalCode){
            case 978 : symbol = " €"; break;
            case 826 : symbol = " £"; break;
            case 840 : symbol = " $"; break;
            case 392 : symbol = " ¥"; break;
            case 756 : symbol = " Fr"; break;
            default : symbol = " " + alphaCode; break;
        }

        value = Long.toString(amount);

        if (fractionDigits == 0){
            return value + symbol;
        }

        if (value.length() > fractionDigits){
            String value_int = value.substring(0, value.length() - fractionDigits);
            String value_dec = value.substring(value.length() - fractionDigits, value.length());
            StringBuilder sb = new StringBuilder();
            sb.append(value_int);
            sb.append(",");
            sb.append(value_dec);
            sb.append(symbol);
            return sb.toString();
        } else {
            StringBuilder sb = new StringBuilder();
            // Amounts with no more digits than fraction digits get "0," padded with zeros.
            // Example: 5 with 2 fraction digits adds one zero and gives "0,05 €".
            String value_int = "0,";
            sb.append(value_int);
            for (int i = fractionDigits; i > value.length(); i--){
                sb.append("0");
            }
            sb.append(amount);
            sb.append(symbol);
            return sb.toString();
        }

    }

    private static String formatRequestAmount(SylavexRequest request)
    {
        if (request instanceof TransactionRequest)
        {
            final TransactionRequest transaction = (TransactionRequest) request;
            return formatAmount(transaction.getAmount(), transaction.getCurrency());
        }
        else
        {
            return "";
        }
    }

	public static String format(final long amount, final Currency currency) {
		String formatAmount;
		if (currency != null) {
			formatAmount = formatAmount(amount, currency.getNumericalCode(), currency.getFraction(), currency.getAlphaCode());
		}
		else {
			formatAmount = formatAmount(amount, 978, 2, "EUR");
		}
		return formatAmount;
	}
	
	/**
	 * Gives the same output as formatWithSymbol. The fraction == 0 test can come after the
	 * short-amount branch because Long.toString always yields at least one character, so length <=
	 * 0 never holds.
	 */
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
			default: {
				symbol = " " + alphaCode;
				break;
			}
		}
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
	 * Drops carriage returns, turns each line feed into <br/> and wraps the text in <pre> tags
	 * unless one is already present. Null passes through unchanged. The replaceAll patterns are
	 * regular expressions, but these two match only the literal characters.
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
