/*
 * Reads fields out of terminal response frames held in an ApduCommand, using its data bytes and
 * length(). Fixed positions hold the message code (bytes 1–2), a status character (byte 3) and two
 * digits at bytes 4–5. Later fields are found by scanning for FS (28), US (31) and ETX (3). The
 * track, US-field and PAN readers parse getMessageCode first to pick a start offset or FS count,
 * and return null for other codes. Some readers catch every exception and return null or -1, while
 * others let index and number-format exceptions reach the caller.
 */
package com.sylavex;

public final class TerminalFrameParser
{

    /**
     * XORs the bytes from index 1 up to the one before last, so the first and final bytes are left
     * out. Example: {02, 31, 32, 03, xx} gives 31^32 = 03, then 03^03 = 00. An array shorter than
     * two bytes throws an index exception.
     */
    public static byte computeLrc(final byte[] ucTrame)
    {
        int lrc = ucTrame[1];
        for (int i = 2; i < ucTrame.length - 1; i++)
        {
            lrc ^= ucTrame[i];
        }

        return (byte) (lrc & 0xFF);
    }

    private static int toUnsigned(final byte b) {
        return 0xFF & b;
    }

    /**
     * Writes bytes 0 to offset-2 as text, naming STX, ETX, FS and US, then writes the byte at
     * offset-1 as two lowercase hex digits in angle brackets. Example: 02 41 03 7f with offset 4
     * gives "<STX>A<ETX><7f>". offset must be at least 1, and bytes past it are ignored.
     */
    public static String toReadableString(final byte[] receiveBuffer, final int offset)
    {
        final StringBuilder readableString = new StringBuilder(receiveBuffer.length);
        for (int i = 0; i < offset - 1; i++)
        {
            switch (receiveBuffer[i])
            {
                case 2: // STX
                    readableString.append("<STX>");
                    break;
                case 3: // ETX
                    readableString.append("<ETX>");
                    break;
                case 28: // FS
                    readableString.append("<FS>");
                    break;
                case 31: // US
                    readableString.append("<US>");
                    break;
                default:
                    readableString.append((char) receiveBuffer[i]);
                    break;
            }
        }
        readableString.append("<");
        readableString.append(String.format("%02x", receiveBuffer[offset - 1]));
        readableString.append(">");
        return readableString.toString();
    }

    /**
     * Takes the eight bytes at indexes 5 to 12 as characters. A frame too short for them returns
     * null through the catch.
     */
    public static String getTerminalNumber(final ApduCommand response) {
        try
        {
            StringBuffer terminalNumber = new StringBuffer();
            for (int i = 5;
                 i < 13;
                 i++)
            {
                terminalNumber.append(Character.toString((char) response.data[i]));
            }
            return terminalNumber.toString();
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * The field starts at byte 13 and ends before the first FS. When there is no FS, it ends
     * before the last two bytes within length(). If the first FS lies at or before byte 13, the
     * result is empty, and any exception gives null.
     */
    public static String getDataField(final ApduCommand response) {
        try
        {
            StringBuffer dataField = new StringBuffer();

            int index = 0;
            while (index < response.length() && response.data[index] != 28) {
                index++;
            }

            if (index == response.length()) {
                // Unusual case, there is no FS separator => one string
                for (int i = 13; i < response.length() - 2; i++)
                    dataField.append(Character.toString((char) response.data[i]));
            }
            else {
                for (int i = 13; i < index; i++)
                    dataField.append(Character.toString((char) response.data[i]));
            }

            return dataField.toString();
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Returns bytes 1 and 2 as a string, with no catch here. The readers below pass the result to
     * Integer.parseInt, so non-digits raise NumberFormatException there.
     */
    public static String getMessageCode(final ApduCommand response) {
        StringBuffer messageCode = new StringBuffer();
        for (int i = 1; i < 3; i++) {
            messageCode.append(Character.toString((char) response.data[i]));
        }
        return messageCode.toString();
    }

    public static String getStatusChar(final ApduCommand response) {
        StringBuffer statusChar = new StringBuffer();
        for (int i = 3; i < 4; i++) {
            statusChar.append(Character.toString((char) response.data[3]));
        }
        return statusChar.toString();
    }

    /**
     * Returns the same bytes 4 and 5 that getStatusCode parses as a number. Here they stay text,
     * so "07" keeps its leading zero.
     */
    public static String getSubCode(final ApduCommand response) {
        StringBuffer subCode = new StringBuffer();
        for (int i = 4; i < 6; i++) {
            subCode.append(Character.toString((char) response.data[i]));
        }
        return subCode.toString();
    }

    /**
     * Returns the character right after the first FS. The scan has no length bound, so a data
     * array with no FS ends in an ArrayIndexOutOfBoundsException.
     */
    public static String getFirstFieldChar(final ApduCommand response) {
        StringBuffer firstFielChar = new StringBuffer();

        int index = 0;
        while (response.data[index] != 28) {
            index++;
        }
        firstFielChar.append(Character.toString((char) response.data[index + 1]));
        return firstFielChar.toString();
    }

    /**
     * Parses byte 4 alone as a number. A non-digit character throws NumberFormatException.
     */
    public static int getCodeDigit(final ApduCommand response) {
        StringBuffer subCode = new StringBuffer();
        for (int i = 4; i < 5; i++) {
            subCode.append(Character.toString((char) response.data[4]));
        }
        return Integer.parseInt(subCode.toString());
    }

    /**
     * Code 52 starts at byte 5 and code 53 at byte 4. One leading ';' (0x3b) is skipped. Copying
     * stops at '?' (0x3f), US, ETX or length(), and each '=' (0x3d) is written as 'D'. Example:
     * ";1234=5678?" gives "1234D5678".
     */
    public static String getTrack2Data(final ApduCommand response) {
        int offSet;
        switch (Integer.parseInt(getMessageCode(response))) {
            case 52:
                offSet = 5;
                break;
            case 53:
                offSet = 4;
                break;
            default:
                return null;
        }

        StringBuffer trackdata = new StringBuffer();
        if(response.data[offSet] == 0x3b){
            offSet++;
        }
        while ((offSet < response.length()) && (response.data[offSet] != 0x3f) && (response.data[offSet] != 31) && (response.data[offSet] != 3))  {
            if(response.data[offSet] == 0x3d){
                trackdata.append('D');
                offSet++;
            }else {
                trackdata.append(Character.toString((char) response.data[offSet++]));
            }
        }
        return trackdata.toString();
    }

    /**
     * Code 52 starts the search at byte 4 and code 53 at byte 3. The result is null when ETX or
     * the end comes before any US. Otherwise it is the text between the first US and the next US,
     * ETX or end. Example: "..<US>ABC<US>.." gives "ABC".
     */
    public static String getFirstUsField(final ApduCommand response) {
        int offSet;
        switch (Integer.parseInt(getMessageCode(response))) {
            case 52:
                offSet = 4;
                break;
            case 53:
                offSet = 3;
                break;
            default:
                return null;
        }

        // look for the first US
        while (offSet < response.length() && response.data[offSet] != 31 && response.data[offSet] != 3) {
            offSet++;
        }

        if (offSet >= response.length() || response.data[offSet] != 31) {
            return null;
        }

        offSet++; // pass the first US

        StringBuffer first_us_field = new StringBuffer();
        while ((offSet < response.length()) && (response.data[offSet] != 31) && (response.data[offSet] != 3)) {
            first_us_field.append(Character.toString((char) response.data[offSet++]));
        }
        return first_us_field.toString();
    }

    public static String getSecondUsField(final ApduCommand response) {
        int offSet;
        switch (Integer.parseInt(getMessageCode(response))) {
            case 52:
                offSet = 4;
                break;
            case 53:
                offSet = 3;
                break;
            default:
                return null;
        }

        // place index in first US field
        while (offSet < response.length() && response.data[offSet] != 31 && response.data[offSet] != 3) {
            offSet++;
        }
        if (offSet >= response.length() || response.data[offSet] != 31) {
            return null;
        }

        // place index in second US field
        do {
            // The do-while steps past the first US before testing, so the scan lands on the second
            // US rather than staying on the first.
            offSet++;
        } while ((offSet < response.length()) && (response.data[offSet] != 31) && (response.data[offSet] != 3));

        if (offSet >= response.length() || response.data[offSet] != 31) {
            return null;
        }
        offSet++;   // pass the second US

        StringBuffer second_us_field = new StringBuffer();
        // Copies at most 20 characters, and also stops at FS, which the first-field reader does
        // not check.
        while ((second_us_field.length() < 20) &&
                (offSet < response.length()) &&
                (response.data[offSet] != 28) && (response.data[offSet] != 31) && (response.data[offSet] != 3)) {
            second_us_field.append(Character.toString((char) response.data[offSet++]));
        }
        return second_us_field.toString();
    }

    /**
     * Parses bytes 4–5 as a number, so "07" gives 7. -1 means the two bytes were missing or not
     * digits.
     */
    public static int getStatusCode(final ApduCommand response) {
        try
        {
            StringBuffer statusCode = new StringBuffer();
            for (int i = 4;
                 i < 6;
                 i++)
            {
                statusCode.append(Character.toString((char) response.data[i]));
            }
            return Integer.parseInt(statusCode.toString());
        } catch (final Exception e) {
            return -1;
        }
    }

    /**
     * Returns null when no FS lies before length(). The 20 bytes after the FS are read from data
     * without checking length(), and only a read beyond the array end turns into null through the
     * catch.
     */
    public static String getSerialNumber(final ApduCommand response) {
        try
        {
            StringBuffer serialNumber = new StringBuffer();

            // Look for first FS
            int offSet = 0;
            while ((offSet < response.length()) && (response.data[offSet] != 28)) {
                offSet++;
            }

            // No FS found
            if (offSet >= response.length()) {
                return null;
            }

            int i = offSet + 1;
            while (i <= offSet + 20) {
                serialNumber.append(Character.toString((char) response.data[i]));
                i++;
            }

            return serialNumber.toString();
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Moves to the second FS and returns the four bytes after it. The result is null when no
     * second FS lies before length() or when the array ends first. With no first FS, the do-while
     * still steps past length(), which then gives null.
     */
    public static String getFourCharField(final ApduCommand response) {
        try {
            StringBuffer fourChar = new StringBuffer();

            // Look for first FS
            int offSet = 0;
            while (offSet < response.length() && response.data[offSet] != 28) {
                offSet++;
            }

            // One more field
            do {
                offSet++;
            } while (offSet < response.length() && response.data[offSet] != 28);

            if (offSet >= response.length()) {
                return null;
            }

            // fetch the four characters
            int i = offSet + 1;
            while (i <= offSet + 4) {
                fourChar.append(Character.toString((char) response.data[i]));
                i++;
            }

            return fourChar.toString();
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * The label starts after the third FS. It ends at the next FS, two bytes before length(), or
     * after 27 characters, since i <= 26 is tested before each increment. Unlike the other
     * catching readers, this one prints the stack trace before returning null.
     */
    public static String getLabelField(final ApduCommand response) {
        try {
            StringBuffer labelField = new StringBuffer();

            // Look for first FS
            int offSet = 0;
            while ((offSet < response.length()) && (response.data[offSet] != 28)) {
                offSet++;
            }

            // two more field
            do {
                offSet++;
            } while ((offSet < response.length()) && (response.data[offSet] != 28));
            do {
                offSet++;
            } while ((offSet < response.length()) && (response.data[offSet] != 28));

            // read the label up to the next FS
            offSet++;
            if (offSet >= response.length()) {
                return null;
            }

            int i = 0;
            while ((offSet + i < response.length() - 2) && i <= 26 && (response.data[offSet + i] != 28)) {
                i++;
            }

            for (int j = 0; j < i; j++){
                labelField.append(Character.toString((char) response.data[offSet + j]));
            }
            return labelField.toString();
        } catch (final Exception e) {
        	e.printStackTrace();
            return null;
        }
    }

    /**
     * Code 46 reads after the third FS and code 52 after the second. The loop leaves offSet on the
     * byte after the last counted FS. The PAN is the 16 bytes there, accepted only when byte
     * offSet+16 is a US. new String(byte[], int, int) decodes with the platform default charset.
     */
    public static String getPan(final ApduCommand response) {
        int fsCount;
        switch (Integer.parseInt(getMessageCode(response))) {
            case 46:
                fsCount = 3;
                break;
            case 52:
                fsCount = 2;
                break;
            default:
                return null;
        }

        // skip the given number of FS separators
        int fsIndex = 0;
        int offSet = 0;
        while (offSet < response.length() && fsIndex != fsCount) {
            if (response.data[offSet++] == 28) {
                fsIndex++;
            }
        }

        // 16 characters followed by US
        if (fsIndex == fsCount && offSet + 16 < response.length() && response.data[offSet + 16] == 31) {
            return new String(response.data, offSet, 16);
        }
        return null;
    }

    /**
     * Positions the same way as getPan, then skips the 16 bytes and their US and returns the next
     * 20 bytes. It requires offSet+20 to be below length(), so at least one byte must follow those
     * 20.
     */
    public static String getFieldAfterPan(final ApduCommand response) {
        int fsCount;
        switch (Integer.parseInt(getMessageCode(response))) {
            case 46:
                fsCount = 3;
                break;
            case 52:
                fsCount = 2;
                break;
            default:
                return null;
        }

        // skip the given number of FS separators
        int fsIndex = 0;
        int offSet = 0;
        while (offSet < response.length() && fsIndex != fsCount) {
            if (response.data[offSet++] == 28) {
                fsIndex++;
            }
        }

        // 16 characters followed by US, then the 20 characters wanted
        if (fsIndex == fsCount && offSet + 16 < response.length() && response.data[offSet + 16] == 31) {
            offSet += 16;
            offSet++; // pass the US
            if (offSet + 20 >= response.length()) {
                return null;
            }
            return new String(response.data, offSet, 20);
        }
        return null;
    }
}
