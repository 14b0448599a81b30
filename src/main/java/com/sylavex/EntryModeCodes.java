package com.sylavex;

/**
 * Period units of a request filter, in EntryModeMap.cardCodes order: 1 hour, 2 day, 3 month.
 */
public final class EntryModeCodes {
	public static final int MANUAL = 1;
	public static final int CONTACTLESS = 2;
	public static final int CONTACT = 3;

	private EntryModeCodes() {
	}

	/** Loads the class; EntryModeMap needs nothing else. */
	static void codes() {
	}
}
