package com.sylavex;

/**
 * The two back-office views, in EntryModeMap.pinCodes order.
 */
public final class PinModeCodes {
	public static final int DIRECT = 1;
	public static final int OFFLINE = 2;

	private PinModeCodes() {
	}

	/** Loads the class; EntryModeMap needs nothing else. */
	static void codes() {
	}
}
