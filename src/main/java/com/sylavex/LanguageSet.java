package com.sylavex;

/**
 * Language numbers, 1 to 7, in the order of the translation tables.
 */
public final class LanguageSet {
	public static final int FRENCH = 1;
	public static final int ENGLISH = 2;
	public static final int GERMAN = 3;
	public static final int SPANISH = 4;
	public static final int ITALIAN = 5;
	public static final int DUTCH = 6;
	public static final int POLISH = 7;

	private LanguageSet() {
	}

	/** Loads the class; the tables that call it need nothing else. */
	static void values() {
	}

	static int maxIndex() {
		return POLISH;
	}
}
