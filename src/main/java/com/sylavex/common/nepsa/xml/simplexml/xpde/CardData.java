package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * 
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="adf" type="{}ADF" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="cardType" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="track1" type="{http://www.w3.org/2001/XMLSchema}base64Binary" />
 *       &lt;attribute name="track2" type="{http://www.w3.org/2001/XMLSchema}base64Binary" />
 *       &lt;attribute name="track3" type="{http://www.w3.org/2001/XMLSchema}base64Binary" />
 *       &lt;attribute name="cvv" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="cardSequenceNumber" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="languagePreference" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="issuerCodeTableIndex" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
public class CardData {

    /**
     * 
     * The adf elements of this card.
     * {@link ADF }
     * 
     */
    @ElementList(inline = true, entry = "adf", required = false)
    public List<ADF> adfList = new ArrayList<ADF>();

    /**
     * The optional attributes below stay null when missing from the XML.
     */
    @Attribute(required = false)
    private String cardType;

    /**
     * Stored as the Base64 text of the attribute. getTrack1 and setTrack1 convert to and from
     * bytes with the codec at the end of this class.
     */
    @Attribute(required = false)
    private String track1;

    @Attribute(required = false)
    private String track2;

    @Attribute(required = false)
    private String track3;

    @Attribute(required = false)
    private String cvv;

    // Card Sequence Number
    @Attribute(required = false)
    private String cardSequenceNumber;

    // Language Preference
    @Attribute(required = false)
    private String languagePreference;

    // Issuer Code Table Index
    @Attribute(required = false)
    private String issuerCodeTableIndex;

    /**
     * 
     * Gets the value of the adf property.
     * {@link ADF }
     * 
     */
    public final List<ADF> getAdfList() {
        // Returns the live list, so adding entries here changes what is serialized.
        return this.adfList;
    }

    /**
     * 
     * Sets the value of the adf property.
     * {@link ADF }
     * 
     */
    public final void setAdfList(List<ADF> adfList) {
        this.adfList = adfList;
    }

    /**
     * Obtains the value of the cardType property.
     * 
     * @return possible object is {@link String }
     * 
     */
    private String getCardType() {
        return this.cardType;
    }

    /**
     * Sets the value of the cardType property.
     * 
     * @param cardType allowed object is {@link String }
     * 
     */
    private void setCardType(String cardType) {
        this.cardType = cardType;
    }

    /**
     * Obtains the value of the track1 property.
     * 
     * @return possible object is byte[]
     */
    private byte[] getTrack1() {
        // A missing attribute gives null rather than an empty array. An empty attribute decodes to
        // a zero-length array.
        if (track1 == null) {
            return null;
        } else {
            return decodeBase64(this.track1);
        }
    }

    /**
     * Sets the value of the track1 property.
     * 
     * @param track1 allowed object is byte[]
     */
    private void setTrack1(byte[] track1) {
        // track1 must be non-null, because encodeBase64 reads its length. An empty array stores
        // "".
        this.track1 = encodeBase64(track1);
    }

    /**
     * Obtains the value of the track2 property.
     * 
     * @return possible object is byte[]
     */
    private byte[] getTrack2() {
        if (track2 == null) {
            return null;
        } else {
            return decodeBase64(this.track2);
        }
    }

    /**
     * Sets the value of the track2 property.
     * 
     * @param track2 allowed object is byte[]
     */
    private void setTrack2(byte[] track2) {
        this.track2 = encodeBase64(track2);
    }

    /**
     * Obtains the value of the track3 property.
     * 
     * @return possible object is byte[]
     */
    private byte[] getTrack3() {
        if (track3 == null) {
            return null;
        } else {
            return decodeBase64(this.track3);
        }
    }

    /**
     * Sets the value of the track3 property.
     * 
     * @param track3 allowed object is byte[]
     */
    private void setTrack3(byte[] track3) {
        this.track3 = encodeBase64(track3);
    }

    /**
     * Obtains the value of the cvv property.
     * 
     * @return possible object is {@link String }
     * 
     */
    private String getCvv() {
        return this.cvv;
    }

    /**
     * Sets the value of the cvv property.
     * 
     * @param cvv allowed object is {@link String }
     * 
     */
    private void setCvv(String cvv) {
        this.cvv = cvv;
    }

    /**
     * Obtains the value of the cardSequenceNumber property.
     * 
     * @return possible object is {@link String }
     * 
     */
    private String getCardSequenceNumber() {
        return this.cardSequenceNumber;
    }

    /**
     * Sets the value of the cardSequenceNumber property.
     * 
     * @param cardSequenceNumber allowed object is {@link String }
     * 
     */
    private void setCardSequenceNumber(String cardSequenceNumber) {
        this.cardSequenceNumber = cardSequenceNumber;
    }

    /**
     * Obtains the value of the languagePreference property.
     * 
     * @return possible object is {@link String }
     * 
     */
    private String getLanguagePreference() {
        return this.languagePreference;
    }

    /**
     * Sets the value of the languagePreference property.
     * 
     * @param languagePreference allowed object is {@link String }
     * 
     */
    private void setLanguagePreference(String languagePreference) {
        this.languagePreference = languagePreference;
    }

    /**
     * Obtains the value of the issuerCodeTableIndex property.
     * 
     * @return possible object is {@link String }
     * 
     */
    private String getIssuerCodeTableIndex() {
        return this.issuerCodeTableIndex;
    }

    /**
     * Sets the value of the issuerCodeTableIndex property.
     * 
     * @param issuerCodeTableIndex allowed object is {@link String }
     * 
     */
    private void setIssuerCodeTableIndex(String issuerCodeTableIndex) {
        this.issuerCodeTableIndex = issuerCodeTableIndex;
    }

    // ===========
    // === Base64 Coding Methods
    // ===========

    /** Mapping table from 6-bit nibbles to Base64 characters. */
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            .toCharArray();
    /** Mapping table from Base64 characters to 6-bit nibbles. */
    private static final int[] decodeTable = new int[0x100];
    static {
        // Characters outside the alphabet map to -1 so that the trim loops in the decoders can
        // recognise and skip them.
        Arrays.fill(decodeTable, -1);
        // Indexed by char code, for example 'A' maps to 0 and '/' to 63. Every character a decoder
        // looks up must be below 0x100, or the lookup throws ArrayIndexOutOfBoundsException.
        for (int i = 0, iS = ALPHABET.length; i < iS; i++)
            decodeTable[ALPHABET[i]] = i;
        // The padding character decodes as zero
        decodeTable['='] = 0;
    }

    /**
     * Encodes a byte array into Base 64 format. No blanks or line breaks are
     * inserted.
     * 
     * @param in an array containing the data bits to be encoded.
     * @return A string containing the Base64 encoded data.
     */
    private static String encodeBase64(final byte[] in) {
        // Output has four characters per started group of three bytes. For example, 5 bytes give
        // ((5 + 2) / 3) << 2 = 8 characters, and an empty array gives "".
        int ip = 0;
        // number of "whole" input bytes
        int iLen = in.length - (in.length % 3);
        // target array
        char out[] = new char[((in.length + 2) / 3) << 2];
        int op = 0;
        // Only complete groups of three bytes are handled here; iLen excludes the one or two
        // leftover bytes.
        while (ip < iLen) {
            // 24 bits from three input bytes
            int bits = (in[ip++] & 0xff) << 16 | (in[ip++] & 0xff) << 8 | in[ip++] & 0xff;
            out[op++] = ALPHABET[bits >> 18 & 0x3f];
            out[op++] = ALPHABET[bits >> 12 & 0x3f];
            out[op++] = ALPHABET[bits >> 6 & 0x3f];
            out[op++] = ALPHABET[bits & 0x3f];
        }

        // Leftover bytes are shifted into the top of a 24-bit group. For example, 0x4D 0x61 gives
        // 0x4D6100, which encodes as "TWE=".
        if (in.length % 3 != 0) {
            // One or two remaining bytes, padded with '='
            int bits = (in[ip++] & 0xff) << 8;
            if (ip < in.length) {
                bits += in[ip++] & 0xff;
                ip++;
            }
            bits = bits << 8;
            if (ip < in.length) {
                bits += in[ip] & 0xff;
            }
            out[op++] = ALPHABET[bits >> 18 & 0x3f];
            out[op++] = ALPHABET[bits >> 12 & 0x3f];
            // A single leftover byte fills only 8 of the 24 bits, so two characters carry it and
            // two '=' follow; for example, 0x4D gives "TQ==".
            if (in.length % 3 == 1) {
                out[op++] = '=';
            } else {
                out[op++] = ALPHABET[bits >> 6 & 0x3f];
            }
            // The final slot is always '=' when the input length is not a multiple of three.
            out[op] = '=';
        }
        return new String(out);
    }

    /**
     * Decodes Base64 data. Blanks are removed first; leading and trailing
     * characters outside the Base64 alphabet are skipped.
     * 
     * @param string the Base64 string to decode
     * @return An array containing the decoded data bytes.
     */
    private static byte[] decodeBase64(final String string) {
        String input = string;
        int ip, iEnd, iPad, oCount;
        byte[] out;

        // Spaces are removed before any length is computed, so "TW E=" decodes the same as "TWE=".
        input = input.replace(" ", "");
        final int iLen = input.length();
        // Empty or all-space input gives a zero-length array, never null.
        if (iLen == 0) {
            return new byte[0];
        }
        // Trim.
        for (ip = 0, iEnd = iLen - 1; ip < iEnd &&
            decodeTable[input.charAt(ip)] < 0; ip++)
            ;
        // Trim.
        for (; iEnd > 0 && decodeTable[input.charAt(iEnd)] < 0; iEnd--)
            ;
        // iPad counts one or two trailing '=' characters. Padding decodes as zero bits but is
        // excluded from the byte count.
        iPad = input.charAt(iEnd) == '=' ? (input.charAt(iEnd - 1) == '=' ? 2 : 1) : 0;
        // oCount spans from the first through the last alphabet or '=' character, inclusive.
        oCount = iEnd - ip + 1;
        // Number of CRLF separators when the input is split into 76 character lines
        final int sepCount = iLen > 76 ? (input.charAt(76) == '\r' ? (oCount / 78) : 0) << 1 : 0;
        // CRLF characters counted in sepCount carry no bits. For example, "TWE=" has oCount 4 and
        // iPad 1, giving (4 * 6 >> 3) - 1 = 2 bytes.
        final int outLength = (((oCount - sepCount) * 6) >> 3) - iPad;
        out = new byte[outLength];
        // index destination byte array
        int o = 0;
        int lineCount = 0;
        // oLast is the largest multiple of three not above outLength; those bytes come from
        // complete four-character groups.
        final int oLast = outLength / 3 * 3;
        while (o < oLast) {
            // The input 24 bits are shared between 4 coded chars
            final int i0 = decodeTable[input.charAt(ip++)], i1 = decodeTable[input
                .charAt(ip++)], i2 = decodeTable[input.charAt(ip++)], i3 = decodeTable[input
                .charAt(ip++)];
            // 24 bits of input code
            final int oBits = i0 << 18 | i1 << 12 | i2 << 6 | i3;
            out[o++] = (byte) (oBits >> 16);
            out[o++] = (byte) (oBits >> 8);
            out[o++] = (byte) oBits;
            // Nineteen groups of four make a 76-character line, after which ip skips the two
            // separator characters. This happens only when sepCount is non-zero, that is, when
            // character 76 is '\r'.
            if (sepCount > 0 && ++lineCount == 19) {
                // have to skip to line after next
                ip += 2;
                lineCount = 0;
            }
        }
        // The remaining one or two bytes come from the final group, read without its '=' padding.
        if (o < outLength) {
            // Output size not multiple of 3
            int oBits = 0, j = 0;
            // Each character is shifted into place from the top, with j = 0 at bit 18. So "TWE"
            // yields 19<<18 | 22<<12 | 4<<6 = 0x4D6100.
            while (ip <= iEnd - iPad) {
                // Input code to bits
                oBits |= decodeTable[input.charAt(ip++)] << 18 - j * 6;
                j++;
            }
            // Bytes are taken from bit 16 downward, which gives 0x4D and then 0x61 in that
            // example.
            for (int r = 16; o < outLength; r -= 8) {
                out[o++] = (byte) (oBits >> r);
            }
        }
        return out;
    }

    /**
     * Decodes Base64 data the same way as {@link #decodeBase64(String)}.
     * Blanks are removed first.
     * 
     * @param input the Base64 string to decode
     * @return An array containing the decoded data bytes.
     */
    @SuppressWarnings("unused")
    private static byte[] decodeBase64Stripped(final String input) {
        int ip, iEnd, iPad, oCount;
        byte[] out;

        // Same steps as decodeBase64, working on the space-stripped copy held in stripped.
        final String stripped = input.replace(" ", "");
        final int iLen = stripped.length();
        if (iLen == 0) {
            return new byte[0];
        }
        // Trim.
        for (ip = 0, iEnd = iLen - 1; ip < iEnd &&
            decodeTable[stripped.charAt(ip)] < 0; ip++)
            ;
        // Trim.
        for (; iEnd > 0 && decodeTable[stripped.charAt(iEnd)] < 0; iEnd--)
            ;
        iPad = stripped.charAt(iEnd) == '=' ? (stripped.charAt(iEnd - 1) == '=' ? 2 : 1) : 0;
        oCount = iEnd - ip + 1;
        // Number of CRLF separators when the input is split into 76 character lines
        final int sepCount = iLen > 76 ? (stripped.charAt(76) == '\r' ? (oCount / 78) : 0) << 1 : 0;
        final int outLength = (((oCount - sepCount) * 6) >> 3) - iPad;
        out = new byte[outLength];
        // index destination byte array
        int o = 0;
        int lineCount = 0;
        final int oLast = outLength / 3 * 3;
        while (o < oLast) {
            // The input 24 bits are shared between 4 coded chars
            final int i0 = decodeTable[stripped.charAt(ip++)], i1 = decodeTable[stripped
                .charAt(ip++)], i2 = decodeTable[stripped.charAt(ip++)], i3 = decodeTable[stripped
                .charAt(ip++)];
            // 24 bits of input code
            final int oBits = i0 << 18 | i1 << 12 | i2 << 6 | i3;
            out[o++] = (byte) (oBits >> 16);
            out[o++] = (byte) (oBits >> 8);
            out[o++] = (byte) oBits;
            if (sepCount > 0 && ++lineCount == 19) {
                // have to skip to line after next
                ip += 2;
                lineCount = 0;
            }
        }
        if (o < outLength) {
            // Output size not multiple of 3
            int oBits = 0, j = 0;
            while (ip <= iEnd - iPad) {
                // Input code to bits
                oBits |= decodeTable[stripped.charAt(ip++)] << 18 - j * 6;
                j++;
            }
            for (int r = 16; o < outLength; r -= 8) {
                out[o++] = (byte) (oBits >> r);
            }
        }
        return out;
    }

}
