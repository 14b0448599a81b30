package com.sylavex;

/**
 * How a reader link answers a received frame; AckStateMap turns each into its case.
 */
public final class AckMode {
	public static final int ACK = 1;
	public static final int NACK = 2;
	public static final int ERROR_ACK = 3;
	public static final int NO_ACK = 4;
	public static final int TOGGLE = 5;

	private AckMode() {
	}

	/** Loads the class; AckStateMap needs nothing else. */
	static void values() {
	}
}
