/*
 * Declares integer constants, each holding the number in its own name. The values fall in four
 * ranges: 66–165, 24352–24407, 40705–40811 and 48908. Each field is private static and not final,
 * so only code inside this class can read them, and nothing prevents that code from reassigning
 * them.
 */
package com.sylavex;

public final class FieldCodes {
    /**
     * Because these fields are not final, they are not compile-time constants and cannot serve as
     * case labels in a switch.
     */
    private static int FIELD_66 = 66;
    private static int FIELD_79 = 79;
    private static int FIELD_80 = 80;
    private static int FIELD_87 = 87;
    private static int FIELD_90 = 90;
    private static int FIELD_97 = 97;
    /**
     * The first range is not continuous; for example, there is no FIELD_133 or FIELD_139.
     */
    private static int FIELD_111 = 111;
    private static int FIELD_112 = 112;
    private static int FIELD_113 = 113;
    private static int FIELD_114 = 114;
    private static int FIELD_115 = 115;
    private static int FIELD_119 = 119;
    private static int FIELD_128 = 128;
    private static int FIELD_129 = 129;
    private static int FIELD_130 = 130;
    private static int FIELD_131 = 131;
    private static int FIELD_132 = 132;
    private static int FIELD_134 = 134;
    private static int FIELD_135 = 135;
    private static int FIELD_136 = 136;
    private static int FIELD_137 = 137;
    private static int FIELD_138 = 138;
    private static int FIELD_140 = 140;
    private static int FIELD_141 = 141;
    private static int FIELD_142 = 142;
    private static int FIELD_143 = 143;
    private static int FIELD_144 = 144;
    private static int FIELD_145 = 145;
    private static int FIELD_146 = 146;
    private static int FIELD_147 = 147;
    private static int FIELD_148 = 148;
    private static int FIELD_149 = 149;
    private static int FIELD_151 = 151;
    private static int FIELD_152 = 152;
    private static int FIELD_153 = 153;
    private static int FIELD_154 = 154;
    private static int FIELD_155 = 155;
    private static int FIELD_156 = 156;
    private static int FIELD_157 = 157;
    private static int FIELD_165 = 165;
    /**
     * The second range starts here and also skips values, running from 24352 to 24407.
     */
    private static int FIELD_24352 = 24352;
    private static int FIELD_24356 = 24356;
    private static int FIELD_24357 = 24357;
    private static int FIELD_24360 = 24360;
    private static int FIELD_24362 = 24362;
    private static int FIELD_24365 = 24365;
    private static int FIELD_24368 = 24368;
    private static int FIELD_24372 = 24372;
    private static int FIELD_24374 = 24374;
    private static int FIELD_24400 = 24400;
    private static int FIELD_24403 = 24403;
    private static int FIELD_24404 = 24404;
    private static int FIELD_24405 = 24405;
    private static int FIELD_24406 = 24406;
    private static int FIELD_24407 = 24407;
    /**
     * The third and largest range runs from 40705 upward, with gaps such as 40716 and 40729.
     */
    private static int FIELD_40705 = 40705;
    private static int FIELD_40706 = 40706;
    private static int FIELD_40707 = 40707;
    private static int FIELD_40708 = 40708;
    private static int FIELD_40709 = 40709;
    private static int FIELD_40710 = 40710;
    private static int FIELD_40711 = 40711;
    private static int FIELD_40712 = 40712;
    private static int FIELD_40713 = 40713;
    private static int FIELD_40714 = 40714;
    private static int FIELD_40715 = 40715;
    private static int FIELD_40717 = 40717;
    private static int FIELD_40718 = 40718;
    private static int FIELD_40719 = 40719;
    private static int FIELD_40720 = 40720;
    private static int FIELD_40721 = 40721;
    private static int FIELD_40722 = 40722;
    private static int FIELD_40723 = 40723;
    private static int FIELD_40724 = 40724;
    private static int FIELD_40725 = 40725;
    private static int FIELD_40726 = 40726;
    private static int FIELD_40727 = 40727;
    private static int FIELD_40728 = 40728;
    private static int FIELD_40730 = 40730;
    private static int FIELD_40731 = 40731;
    private static int FIELD_40732 = 40732;
    private static int FIELD_40733 = 40733;
    private static int FIELD_40734 = 40734;
    private static int FIELD_40735 = 40735;
    private static int FIELD_40736 = 40736;
    private static int FIELD_40737 = 40737;
    private static int FIELD_40738 = 40738;
    private static int FIELD_40739 = 40739;
    private static int FIELD_40742 = 40742;
    private static int FIELD_40743 = 40743;
    private static int FIELD_40749 = 40749;
    private static int FIELD_40750 = 40750;
    private static int FIELD_40751 = 40751;
    private static int FIELD_40754 = 40754;
    private static int FIELD_40755 = 40755;
    private static int FIELD_40756 = 40756;
    private static int FIELD_40757 = 40757;
    private static int FIELD_40758 = 40758;
    private static int FIELD_40759 = 40759;
    private static int FIELD_40760 = 40760;
    private static int FIELD_40761 = 40761;
    private static int FIELD_40762 = 40762;
    private static int FIELD_40763 = 40763;
    private static int FIELD_40764 = 40764;
    private static int FIELD_40765 = 40765;
    private static int FIELD_40768 = 40768;
    private static int FIELD_40769 = 40769;
    private static int FIELD_40770 = 40770;
    private static int FIELD_40771 = 40771;
    private static int FIELD_40772 = 40772;
    private static int FIELD_40773 = 40773;
    private static int FIELD_40774 = 40774;
    private static int FIELD_40775 = 40775;
    private static int FIELD_40776 = 40776;
    private static int FIELD_40777 = 40777;
    private static int FIELD_40778 = 40778;
    private static int FIELD_40779 = 40779;
    private static int FIELD_40780 = 40780;
    private static int FIELD_40781 = 40781;
    private static int FIELD_40782 = 40782;
    private static int FIELD_40783 = 40783;
    private static int FIELD_40811 = 40811;
    /**
     * Declaration order is not strictly ascending: FIELD_48908 comes before FIELD_40787. Each
     * initializer is a plain literal, so the textual order of static initialization has no effect
     * on the values.
     */
    private static int FIELD_48908 = 48908;
    private static int FIELD_40787 = 40787;
}
