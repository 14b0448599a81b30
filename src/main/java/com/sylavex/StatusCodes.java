package com.sylavex;

/**
 * The step a PaymentTransaction has reached; SwitchMapHolder.codeMap[status - 1] gives its case.
 */
public final class StatusCodes {
	public static final int INITIAL = 1;
	public static final int OPEN = 2;
	public static final int TERMINAL_RISK = 3;
	public static final int ONLINE = 4;
	public static final int COMPLETION = 5;

	private StatusCodes() {
	}

	/** Loads the class; SwitchMapHolder needs nothing else. */
	static void ensureLoaded() {
	}
}
