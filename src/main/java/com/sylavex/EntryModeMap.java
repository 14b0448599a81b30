/*
 * Builds three lookup tables when the class loads. The first maps each EntryModeEnumeration
 * constant's ordinal to a case number from 1 to 13, the second has two PIN-mode slots and the
 * third has three card entry-mode slots. Each write sits in its own try, so a NoSuchFieldError for
 * one constant leaves that slot at 0 while the other slots still fill. Slots for constants that
 * are never listed also stay 0, so 0 means no case.
 */
package com.sylavex;

import com.sylavex.common.nepsa.xml.simplexml.xpde.EntryModeEnumeration;

final class EntryModeMap {
	static final int[] cardCodes;
	static final int[] pinCodes;
	/**
	 * Sized to the length of the array that copyValues() returns and indexed by ordinal. This
	 * initializer runs before the static block below, so the table already exists when the block
	 * fills it.
	 */
	static final int[] $SwitchMap$com$sylavex$common$nepsa$xml$simplexml$xpde$EntryModeEnumeration =
			new int[EntryModeEnumeration.copyValues().length];

	static {
        try {
            // Whatever ordinal ENTRY_MODE_MANUAL has, that slot gets 1. The writes that follow
            // give 2 through 13 in the same way, ending with ENTRY_MODE_RFID at 13.
            $SwitchMap$com$sylavex$common$nepsa$xml$simplexml$xpde$EntryModeEnumeration[EntryModeEnumeration.ENTRY_MODE_MANUAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sylavex$common$nepsa$xml$simplexml$xpde$EntryModeEnumeration[EntryModeEnumeration.ENTRY_MODE_KEYED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sylavex$common$nepsa$xml$simplexml$xpde$EntryModeEnumeration[EntryModeEnumeration.ENTRY_MODE_FILE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sylavex$common$nepsa$xml$simplexml$xpde$EntryModeEnumeration[EntryModeEnumeration.ENTRY_MODE_SCANNED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sylavex$common$nepsa$xml$simplexml$xpde$EntryModeEnumeration[EntryModeEnumeration.ENTRY_MODE_MAGSTRIPE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sylavex$common$nepsa$xml$simplexml$xpde$EntryModeEnumeration[EntryModeEnumeration.ENTRY_MODE_MAGSTRIPE_FALLBACK.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sylavex$common$nepsa$xml$simplexml$xpde$EntryModeEnumeration[EntryModeEnumeration.ENTRY_MODE_ICC.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sylavex$common$nepsa$xml$simplexml$xpde$EntryModeEnumeration[EntryModeEnumeration.ENTRY_MODE_SYNC_ICC.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sylavex$common$nepsa$xml$simplexml$xpde$EntryModeEnumeration[EntryModeEnumeration.ENTRY_MODE_NFC.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sylavex$common$nepsa$xml$simplexml$xpde$EntryModeEnumeration[EntryModeEnumeration.ENTRY_MODE_TAPPED.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sylavex$common$nepsa$xml$simplexml$xpde$EntryModeEnumeration[EntryModeEnumeration.ENTRY_MODE_EMV_CONTACTLESS.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sylavex$common$nepsa$xml$simplexml$xpde$EntryModeEnumeration[EntryModeEnumeration.ENTRY_MODE_MOBILE.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$sylavex$common$nepsa$xml$simplexml$xpde$EntryModeEnumeration[EntryModeEnumeration.ENTRY_MODE_RFID.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
        PinModeCodes.codes();
        // The array has to exist before the slot writes below, or they would fail while the class
        // loads.
        pinCodes = new int[2];
        try {
            // The local only reads the constant, because the slot index and value are fixed:
            // DIRECT puts 1 in slot 0, and OFFLINE below puts 2 in slot 1.
            int code = PinModeCodes.DIRECT;
            EntryModeMap.pinCodes[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            int code = PinModeCodes.OFFLINE;
            EntryModeMap.pinCodes[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        EntryModeCodes.codes();
        cardCodes = new int[3];
        try {
            // Likewise MANUAL, CONTACTLESS and CONTACT put 1, 2 and 3 into slots 0, 1 and 2.
            int code = EntryModeCodes.MANUAL;
            EntryModeMap.cardCodes[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            int code = EntryModeCodes.CONTACTLESS;
            EntryModeMap.cardCodes[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            int code = EntryModeCodes.CONTACT;
            EntryModeMap.cardCodes[2] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
