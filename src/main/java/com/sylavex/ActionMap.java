/*
 * Builds a lookup array of nine ints in a static initializer, placing case numbers 1 to 5 into
 * slots 0 to 4 in the order the constants are tried, each only if the matching ProcessingMode
 * constant resolves at run time.
 */
package com.sylavex;

public final class ActionMap {
	public static final int[] mapping;
	
	// Switch table for processing modes; constants missing at runtime are skipped.
	static {
		ProcessingMode.values();
		// Slots 5 to 8 are never written, so they, and any slot whose constant was missing, read
		// as 0.
		mapping = new int[9];
		try {
			int mode = ProcessingMode.FIRST;
			ActionMap.mapping[0] = 1;
		}
		catch (NoSuchFieldError noSuchFieldError) {}
		try {
			int mode = ProcessingMode.SECOND;
			ActionMap.mapping[1] = 2;
		}
		catch (NoSuchFieldError noSuchFieldError2) {}
		try {
			int mode = ProcessingMode.FIFTH;
			ActionMap.mapping[4] = 3;
		}
		catch (NoSuchFieldError noSuchFieldError3) {}
		try {
			int mode = ProcessingMode.THIRD;
			ActionMap.mapping[2] = 4;
		}
		catch (NoSuchFieldError noSuchFieldError4) {}
		try {
			int mode = ProcessingMode.FOURTH;
			ActionMap.mapping[3] = 5;
		}
		catch (NoSuchFieldError noSuchFieldError5) {}
	}
}
