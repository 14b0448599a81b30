/*
 * Carries an optional Base64 "ticket" attribute and converts it to and from raw bytes.
 * decodeTicket reads the field and encodeTicket writes it; the private static methods repeat the
 * same encode and decode steps on parameters instead of the field. Every decoder shares the IA
 * lookup table built in the static block from ALPHABET, so the table must be filled before any
 * decode runs.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.Arrays;

import org.simpleframework.xml.Attribute;

public class PrintOutput {

    @Attribute(required = false)
    private String ticket;

    /**
     * Standard Base64 alphabet; a character's position in this array is its 6-bit value.
     */
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * Reverse lookup indexed by character code: the 6-bit value for alphabet characters, 0 for
     * '=', and -1 for everything else.
     */
    private static final int[] IA;

    /**
     * Returns null when no ticket is set and an empty array when the ticket holds only spaces.
     * Example: four characters ending in a single '=' give pad 1 and len (4*6>>3)-1 = 2, so the
     * final tail step below turns three characters into two bytes.
     */
    public final byte[] decodeTicket() {
        if (ticket == null) return null;
        String sBase64 = ticket;
        String s;
        // Spaces are removed first, so every length and index below refers to the space-free
        // string.
        final int sLen = (s = sBase64.replace(" ", "")).length();
        if (sLen == 0) return new byte[0];
        int sIx = 0;
        // The loops after this skip leading and trailing characters that map to -1. '=' maps to 0,
        // so trailing padding stays inside the range and is counted through pad.
        int eIx = sLen - 1;
        while (sIx < eIx && IA[s.charAt(sIx)] < 0) sIx++;

        // trim '=' and non-base64 chars from end
        while (eIx > 0 && IA[s.charAt(eIx)] < 0) eIx--;
        final int pad = (s.charAt(eIx) == '=')
                ? (s.charAt(eIx - 1) == '=' ? 2 : 1)
                : 0;
        final int cCnt = eIx - sIx + 1;
        // Assumes CRLF line breaks every 76 characters when the character at index 76 is '\r':
        // each full 78-character line contributes two separator characters, for example cCnt 156
        // gives 156/78 = 2 lines and sepCnt 4.
        int sepCnt = (sLen > 76)
                ?
                ((s.charAt(76) == '\r') ? cCnt / 78 : 0) << 1
                : 0;

        // Each character carries 6 bits, so payload characters times 6, divided by 8, gives bytes;
        // padding characters then take back one byte each.
        final int len = ((cCnt - sepCnt) * 6 >> 3) - pad;
        final byte[] dArr = new byte[len];

        int d = 0;
        int cc = 0;
        // Whole 4-character groups are decoded in the loop; at most two leftover bytes go to the
        // tail step.
        int eLen = (len / 3) * 3;
        while (d < eLen) {
            int i = IA[s.charAt(sIx++)] << 18
                    | IA[s.charAt(sIx++)] << 12
                    | IA[s.charAt(sIx++)] << 6
                    | IA[s.charAt(sIx++)];

            dArr[d++] = (byte) (i >> 16);
            dArr[d++] = (byte) (i >> 8);
            dArr[d++] = (byte) i;

            // After 19 groups, that is 76 characters, the two line-break characters are stepped
            // over.
            if (sepCnt > 0 && ++cc == 19) {
                sIx += 2;
                cc = 0;
            }
        }

        // Packs the remaining characters up to the padding into one 24-bit value left-aligned at
        // bit 18, then takes bytes from bit 16 downward until len is reached.
        if (d < len) {
            int i = 0;
            for (int j = 0; sIx <= eIx - pad; j++)
                i |= IA[s.charAt(sIx++)] << (18 - j * 6);

            for (int r = 16; d < len; r -= 8)
                dArr[d++] = (byte) (i >> r);
        }
        return dArr;
    }

    /**
     * Encodes the bytes to Base64 and stores the result in ticket. Output is 4 characters for
     * every started group of 3 bytes, for example 5 bytes give (5+2)/3*4 = 8 characters.
     */
    private void encodeTicket(byte[] sArr) {
        int sLen = sArr.length;
        int eLen = sLen - sLen % 3;
        char[] dArr = new char[(sLen + 2) / 3 << 2];
        int s = 0;
        int d = 0;

        while (s < eLen) {
            int i = (sArr[s++] & 0xff) << 16 | (sArr[s++] & 0xff) << 8 | (sArr[s++] & 0xff);

            dArr[d++] = ALPHABET[(i >> 18) & 0x3f];
            dArr[d++] = ALPHABET[(i >> 12) & 0x3f];
            dArr[d++] = ALPHABET[(i >> 6) & 0x3f];
            dArr[d++] = ALPHABET[i & 0x3f];
        }

        // One leftover byte gives two characters plus "=="; two leftover bytes give three
        // characters plus "=".
        if (sLen % 3 != 0) {
            int i = (sArr[s++] & 0xff) << 8;
            if (s < sLen) {
                i += sArr[s++] & 0xff;
                // This extra step keeps the third-byte check below false when only two bytes were
                // left, so the missing third byte stays zero.
                s++;
            }
            i <<= 8;
            if (s < sLen) i += sArr[s] & 0xff;

            dArr[d++] = ALPHABET[(i >> 18) & 0x3f];
            dArr[d++] = ALPHABET[(i >> 12) & 0x3f];
            if (sLen % 3 == 1) dArr[d++] = '='; else dArr[d++] = ALPHABET[(i >> 6) & 0x3f];
            dArr[d] = '=';
        }
        ticket = new String(dArr);
    }

    // Encoding
    private static String encodeBase64(byte[] sArr) {
        // Same encoding as encodeTicket, but it returns the string instead of storing it, and has
        // no effect on any field.
        int sLen = sArr.length;
        int eLen = sLen - sLen % 3;
        char[] dArr = new char[(sLen + 2) / 3 << 2];
        int s = 0;
        int d = 0;

        while (s < eLen) {
            int i = (sArr[s++] & 0xff) << 16
                    | (sArr[s++] & 0xff) << 8
                    | (sArr[s++] & 0xff);

            dArr[d++] = ALPHABET[(i >> 18) & 0x3f];
            dArr[d++] = ALPHABET[(i >> 12) & 0x3f];
            dArr[d++] = ALPHABET[(i >> 6) & 0x3f];
            dArr[d++] = ALPHABET[i & 0x3f];
        }

        if (sLen % 3 != 0) {
            int i = (sArr[s++] & 0xff) << 8;
            if (s < sLen) {
                i += sArr[s++] & 0xff;
                s++;
            }
            i <<= 8;
            if (s < sLen) i += sArr[s] & 0xff;

            dArr[d++] = ALPHABET[(i >> 18) & 0x3f];
            dArr[d++] = ALPHABET[(i >> 12) & 0x3f];
            if (sLen % 3 == 1) dArr[d++] = '='; else dArr[d++] = ALPHABET[(i >> 6) & 0x3f];
            dArr[d] = '=';
        }
        return new String(dArr);
    }

    // Decoding
    private static byte[] decodeBase64(String sBase64) {
        // Same decoding as decodeTicket, applied to the given string; a null argument is not
        // handled before the first call on it.
        String s;
        final int sLen = (s = sBase64.replace(" ", "")).length();
        if (sLen == 0) return new byte[0];
        int sIx = 0;
        int eIx = sLen - 1;
        while (sIx < eIx && IA[s.charAt(sIx)] < 0) sIx++;

        // trim '=' and non-base64 chars from end
        while (eIx > 0 && IA[s.charAt(eIx)] < 0) eIx--;
        final int pad = (s.charAt(eIx) == '=')
                ? (s.charAt(eIx - 1) == '=' ? 2 : 1)
                : 0;
        final int cCnt = eIx - sIx + 1;
        int sepCnt = (sLen > 76)
                ?
                ((s.charAt(76) == '\r') ? cCnt / 78 : 0) << 1
                : 0;

        final int len = ((cCnt - sepCnt) * 6 >> 3) - pad;
        final byte[] dArr = new byte[len];

        int d = 0;
        int cc = 0;
        int eLen = (len / 3) * 3;
        while (d < eLen) {
            int i = IA[s.charAt(sIx++)] << 18
                    | IA[s.charAt(sIx++)] << 12
                    | IA[s.charAt(sIx++)] << 6
                    | IA[s.charAt(sIx++)];

            dArr[d++] = (byte) (i >> 16);
            dArr[d++] = (byte) (i >> 8);
            dArr[d++] = (byte) i;

            if (sepCnt > 0 && ++cc == 19) {
                sIx += 2;
                cc = 0;
            }
        }

        if (d < len) {
            int i = 0;
            for (int j = 0; sIx <= eIx - pad; j++)
                i |= IA[s.charAt(sIx++)] << (18 - j * 6);

            for (int r = 16; d < len; r -= 8)
                dArr[d++] = (byte) (i >> r);
        }
        return dArr;
    }

    /**
     * Same steps as decodeBase64, with the working string declared final.
     */
    private static byte[] decodeBase64Variant(String sBase64) {
        final String s;
        final int sLen = (s = sBase64.replace(" ", "")).length();
        if (sLen == 0) return new byte[0];
        int sIx = 0;
        int eIx = sLen - 1;
        while (sIx < eIx && IA[s.charAt(sIx)] < 0) sIx++;

        // trim '=' and non-base64 chars from end
        while (eIx > 0 && IA[s.charAt(eIx)] < 0) eIx--;
        final int pad = (s.charAt(eIx) == '=')
                ? (s.charAt(eIx - 1) == '=' ? 2 : 1)
                : 0;
        final int cCnt = eIx - sIx + 1;
        int sepCnt = (sLen > 76)
                ?
                ((s.charAt(76) == '\r') ? cCnt / 78 : 0) << 1
                : 0;

        final int len = ((cCnt - sepCnt) * 6 >> 3) - pad;
        final byte[] dArr = new byte[len];

        int d = 0;
        int cc = 0;
        int eLen = (len / 3) * 3;
        while (d < eLen) {
            int i = IA[s.charAt(sIx++)] << 18
                    | IA[s.charAt(sIx++)] << 12
                    | IA[s.charAt(sIx++)] << 6
                    | IA[s.charAt(sIx++)];

            dArr[d++] = (byte) (i >> 16);
            dArr[d++] = (byte) (i >> 8);
            dArr[d++] = (byte) i;

            if (sepCnt > 0 && ++cc == 19) {
                sIx += 2;
                cc = 0;
            }
        }

        if (d < len) {
            int i = 0;
            for (int j = 0; sIx <= eIx - pad; j++)
                i |= IA[s.charAt(sIx++)] << (18 - j * 6);
            for (int r = 16; d < len; r -= 8)
                dArr[d++] = (byte) (i >> r);
        }
        return dArr;
    }

    static {
        // Entries start at -1 so any character outside the alphabet is detected by the < 0 checks
        // in the decoders.
        IA = new int[256];
        Arrays.fill(IA, -1);

        for (int i = 0, iS = ALPHABET.length; i < iS; i++) IA[ALPHABET[i]] = i;
        // '=' maps to 0 so padding adds zero bits and is not trimmed away as an invalid character.
        IA['='] = 0;
    }
}
