/*
 * Int status constants 1 to 7 kept on an enum that has no constants; INITIAL is the same as
 * statusOne. copyValues returns a clone of all seven in order, leaving the private array
 * unchanged.
 */
package com.sylavex;

public enum StatusCode {
    ;

    public static final int statusOne = 1;
    public static final int INITIAL = statusOne;
    public static final int statusTwo = 2;
    public static final int statusThree = 3;
    public static final int statusSix = 6;
    public static final int statusSeven = 7;

	public static final int statusFour = 4;
	public static final int statusFive = 5;

    private static final int[] statusValues = {statusOne, statusTwo, statusThree, statusFour, statusFive, statusSix, statusSeven};

    private static int[] copyValues() {
        return (int[])statusValues.clone();
    }
}
