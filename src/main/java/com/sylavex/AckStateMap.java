/*
 * Builds, once at class load, the five-entry table that buildAcknowledgement indexes with ackMode
 * - 1 to choose its switch case.
 */
package com.sylavex;

/**
 * Maps each AckMode value to the case handled when building an acknowledgement
 */
final class AckStateMap {
	static final int[] stateMap;

	static {
		AckMode.values();
		stateMap = new int[5];
		try {
			int[] map = stateMap;
			int mode = AckMode.NACK;
			map[1] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			int[] map = stateMap;
			int mode = AckMode.ERROR_ACK;
			map[2] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			int[] map = stateMap;
			int mode = AckMode.NO_ACK;
			map[3] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			int[] map = stateMap;
			int mode = AckMode.TOGGLE;
			map[4] = 4;
		} catch (NoSuchFieldError e) {
		}
		try {
			int[] map = stateMap;
			int mode = AckMode.ACK;
			// 5 matches no case label, so entry 0 selects the default acknowledgement.
			map[0] = 5;
		} catch (NoSuchFieldError e) {
		}
	}
}
