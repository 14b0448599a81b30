/*
 * Holds a value and a label in public fields that callers fill in, because neither constructor
 * assigns anything. The class also keeps private static EMV tag numbers. Each is written as the
 * decimal form of the hex digits in its name.
 */
package com.sylavex;

public class CodeTable
{
	public String value;
	public String label;
	private TerminalAppContext config;

	/**
	 * No-argument constructor: value and label start as null until a caller sets them.
	 */
	public CodeTable()
	{

	}

	  public CodeTable(TerminalAppContext config)
	    {
	    }

	// EMV tag numbers
	private static int tag42 = 66;
	/**
	 * One-byte tags: the name's hex digits read as a number, for example 0x4F = 4 * 16 + 15 = 79.
	 * These fields are static and not final, so one set of values is shared by every instance and
	 * can be reassigned.
	 */
	private static int tag4F = 79;
	private static int tag50 = 80;
	private static int tag57 = 87;
	private static int tag5A = 90;
	private static int tag61 = 97;
	private static int tag6F = 111;
	private static int tag70 = 112;
	private static int tag71 = 113;
	private static int tag72 = 114;
	private static int tag73 = 115;
	private static int tag77 = 119;
	private static int tag80 = 128;
	private static int tag81 = 129;
	private static int tag82 = 130;
	private static int tag83 = 131;
	private static int tag84 = 132;
	private static int tag86 = 134;
	private static int tag87 = 135;
	private static int tag88 = 136;
	private static int tag89 = 137;
	private static int tag8A = 138;
	private static int tag8C = 140;
	private static int tag8D = 141;
	private static int tag8E = 142;
	private static int tag8F = 143;
	private static int tag90 = 144;
	private static int tag91 = 145;
	private static int tag92 = 146;
	private static int tag93 = 147;
	private static int tag94 = 148;
	private static int tag95 = 149;
	private static int tag97 = 151;
	private static int tag98 = 152;
	private static int tag99 = 153;
	private static int tag9A = 154;
	private static int tag9B = 155;
	private static int tag9C = 156;
	private static int tag9D = 157;
	private static int tagA5 = 165;
	/**
	 * Two-byte tags: the first byte times 256 plus the second, so 5F20 gives 95 * 256 + 32 =
	 * 24352. Every two-byte value is above 255, so it cannot equal a one-byte tag.
	 */
	private static int tag5F20 = 24352;
	private static int tag5F24 = 24356;
	private static int tag5F25 = 24357;
	private static int tag5F28 = 24360;
	private static int tag5F2A = 24362;
	private static int tag5F2D = 24365;
	private static int tag5F30 = 24368;
	private static int tag5F34 = 24372;
	private static int tag5F36 = 24374;
	private static int tag5F50 = 24400;
	private static int tag5F53 = 24403;
	private static int tag5F54 = 24404;
	private static int tag5F55 = 24405;
	private static int tag5F56 = 24406;
	private static int tag5F57 = 24407;
	/**
	 * The 9F group starts at 0x9F * 256 = 40704, so tag9F01 is 40705 and each entry adds its last
	 * byte to that base.
	 */
	private static int tag9F01 = 40705;
	private static int tag9F02 = 40706;
	private static int tag9F03 = 40707;
	private static int tag9F04 = 40708;
	private static int tag9F05 = 40709;
	private static int tag9F06 = 40710;
	private static int tag9F07 = 40711;
	private static int tag9F08 = 40712;
	private static int tag9F09 = 40713;
	private static int tag9F0A = 40714;
	private static int tag9F0B = 40715;
	private static int tag9F0D = 40717;
	private static int tag9F0E = 40718;
	private static int tag9F0F = 40719;
	private static int tag9F10 = 40720;
	private static int tag9F11 = 40721;
	private static int tag9F12 = 40722;
	private static int tag9F13 = 40723;
	private static int tag9F14 = 40724;
	private static int tag9F15 = 40725;
	private static int tag9F16 = 40726;
	private static int tag9F17 = 40727;
	private static int tag9F18 = 40728;
	private static int tag9F1A = 40730;
	private static int tag9F1B = 40731;
	private static int tag9F1C = 40732;
	private static int tag9F1D = 40733;
	private static int tag9F1E = 40734;
	private static int tag9F1F = 40735;
	private static int tag9F20 = 40736;
	private static int tag9F21 = 40737;
	private static int tag9F22 = 40738;
	private static int tag9F23 = 40739;
	private static int tag9F26 = 40742;
	private static int tag9F27 = 40743;
	private static int tag9F2D = 40749;
	private static int tag9F2E = 40750;
	private static int tag9F2F = 40751;
	private static int tag9F32 = 40754;
	private static int tag9F33 = 40755;
	private static int tag9F34 = 40756;
	private static int tag9F35 = 40757;
	private static int tag9F36 = 40758;
	private static int tag9F37 = 40759;
	private static int tag9F38 = 40760;
	private static int tag9F39 = 40761;
	private static int tag9F3A = 40762;
	private static int tag9F3B = 40763;
	private static int tag9F3C = 40764;
	private static int tag9F3D = 40765;
	private static int tag9F40 = 40768;
	private static int tag9F41 = 40769;
	private static int tag9F42 = 40770;
	private static int tag9F43 = 40771;
	private static int tag9F44 = 40772;
	private static int tag9F45 = 40773;
	private static int tag9F46 = 40774;
	private static int tag9F47 = 40775;
	private static int tag9F48 = 40776;
	private static int tag9F49 = 40777;
	private static int tag9F4A = 40778;
	private static int tag9F4B = 40779;
	private static int tag9F4C = 40780;
	private static int tag9F4D = 40781;
	private static int tag9F4E = 40782;
	private static int tag9F4F = 40783;
	private static int tag9F6B = 40811;
	/**
	 * 0xBF * 256 + 0x0C = 48896 + 12 = 48908.
	 */
	private static int tagBF0C = 48908;
	/**
	 * 40704 + 0x53 = 40704 + 83 = 40787; it sits after tagBF0C, so the list is not in numeric
	 * order.
	 */
	private static int tag9F53 = 40787;
}
