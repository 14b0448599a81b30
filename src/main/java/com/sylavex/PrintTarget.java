package com.sylavex;

// enumeration for printing options definition
public enum PrintTarget
{
    None(0),                    // 0
    Customer(1),                // 1
    Merchant(2),                // 2
    CustomerAndMerchant(3),     // 3
    MerchantAndCustomer(4);     // 4
    /**
     * Codes equal the ordinals, and fromCode maps the same numbers.
     */
    private int code;

    PrintTarget(int code)
    {
        this.code = code;
    }

    private int getCode()
    {
        return code;
    }

    /**
     * A null, non-numeric or out-of-range code gives CustomerAndMerchant. Only "0" gives None.
     */
    private static PrintTarget fromCode(final String codeStr)
    {
        if (codeStr == null)
        {
            return CustomerAndMerchant; // default
        }
        try // a bad code falls back to the default
        {
            final int i = Integer.parseInt(codeStr);
            switch (i)
            {
                case 0: return None;
                case 1: return Customer;
                case 2: return Merchant;
                case 3: return CustomerAndMerchant;
                case 4: return MerchantAndCustomer;
                default: return CustomerAndMerchant; // bad code was given
            }
        }
        catch (final Exception ignore) { } // number format exception (or other)
        return CustomerAndMerchant;
    }
}
