package com.sylavex;

import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.SylavexRequest;
import com.sylavex.common.client.model.TransactionRequest;

public final class AmountFormatter
{

    /**
     * A null currency is formatted as EUR (978) with 2 fraction digits.
     */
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
     * Inserts a comma before the last fractionDigits digits and pads with zeros when there are too
     * few digits. For example, 12345 with 2 gives "123,45 €", and 5 with 2 gives "0,05 €".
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
            // Currencies not listed above show their alpha code after a space.
            default : symbol = " " + alphaCode; break;
        }

        value = Long.toString(amount);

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

    /**
     * Requests that are not transactions have no amount, so they give an empty string.
     */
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
}
