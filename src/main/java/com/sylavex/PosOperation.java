/*
 * Lists POS operations; each constant stores an integer code from 0 to 23 in declaration order,
 * set once by the constructor and read back only through the private getCode.
 */
package com.sylavex;

public enum PosOperation
{
	UNKNOWN(0), LOGIN(1), REPRINTLASTTRS(2), RECONCILIATION(3), REMOTEPARAMETERIZATION(4),
	DEBIT(5), REFUND(6), REVERSAL(7), ABANDON(8),
	INTERACTION_POSDISPLAY(9), INTERACTION_POSQUESTION(10), INTERACTION_POSENTRY(11),
	INTERACTION_POSMENU(12), INTERACTION_POSPRINT(13),REPORT(14), LOGOUT(15),STATUS(16),
	LAST_TRANSACTION(17), INITIAL_RESERVATION(18), INTERACTION_EFTDISPLAY(19),
	ONE_TIME_RESERVATION(20), CLOSURE(21), DEBIT_X_TIMES(22), ADVICE_DEBIT(23);

	public static PosOperation[] copyValues() {
		return PosOperation.values().clone();
	}

	/**
	 * Looks a constant up by its exact declared name, so "DEBIT" gives DEBIT; Enum.valueOf throws
	 * IllegalArgumentException for an unknown name and NullPointerException for null.
	 */
	private static PosOperation fromName(String name)
	{
		return Enum.valueOf(PosOperation.class , name);
	}
	
	private final int code;	
	
	PosOperation(int code)
	{
		this.code = code;
	}
	private int getCode() {
		return this.code;
	}
}
