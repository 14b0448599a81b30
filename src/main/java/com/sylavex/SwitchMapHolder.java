/*
 * Fills two int lookup tables once, during class initialisation, after StatusCodes.ensureLoaded()
 * has run. Each entry is written inside its own try that swallows NoSuchFieldError. A constant
 * missing at run time therefore leaves its slot at 0 instead of failing class loading.
 */
package com.sylavex;

import com.sylavex.common.client.model.TransactionType;

/**
 * support class to hold the lookup tables for switch statements
 */
public final class SwitchMapHolder
{
    /**
     * Indexed by TransactionType.ordinal(). CREDIT through DEBIT3xCB map to 1 to 6 in the listed
     * order, and every other type stays 0.
     */
    public static final int[] $SwitchMap$com$sylavex$common$client$model$TransactionType;
    public static final int[] codeMap;

    static
    {
        StatusCodes.ensureLoaded();
        // Has seven slots, but only slots 1 to 4 are set, each to its own index. Slots 0, 5 and 6
        // stay 0.
        codeMap = new int[7];
        // reading each field fails with NoSuchFieldError when it is missing
        try
        {
            // The read only checks that the field exists; its value is not used.
            int code = StatusCodes.OPEN;
            codeMap[1] = 1;
        } catch (NoSuchFieldError e) {}
        try
        {
            int code = StatusCodes.TERMINAL_RISK;
            codeMap[2] = 2;
        } catch (NoSuchFieldError e) {}
        try
        {
            int code = StatusCodes.ONLINE;
            codeMap[3] = 3;
        } catch (NoSuchFieldError e) {}
        try
        {
            int code = StatusCodes.COMPLETION;
            codeMap[4] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$sylavex$common$client$model$TransactionType = new int[TransactionType.values().length];
        try
        {
            $SwitchMap$com$sylavex$common$client$model$TransactionType[TransactionType.CREDIT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$sylavex$common$client$model$TransactionType[TransactionType.VOID.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$sylavex$common$client$model$TransactionType[TransactionType.VOID3xCB.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$sylavex$common$client$model$TransactionType[TransactionType.CAPTURE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$sylavex$common$client$model$TransactionType[TransactionType.DEBIT.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$sylavex$common$client$model$TransactionType[TransactionType.DEBIT3xCB.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
    }
}
