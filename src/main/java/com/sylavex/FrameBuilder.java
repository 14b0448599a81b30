package com.sylavex;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Builds the framed commands ({@link ApduCommand}) sent to the terminal.
 *
 * <p>Text frames start with STX ({@code 0x02}) and end with ETX ({@code 0x03}) followed by a form
 * feed ({@code 0x0C}); fields inside a frame are separated by FS ({@code 0x1C}).</p>
 */
public final class FrameBuilder {

    // -----------------------------------------------------------------
    // Simple frames
    // -----------------------------------------------------------------

    /** Builds the fixed frame {@code STX '1' '5' '1' ETX 0x00}. */
    public static ApduCommand buildStatusRequest(int length) {
        return new ApduCommand(true, (byte) 0x02,
                (byte) '1', (byte) '5', (byte) '1',
                (byte) 0x03, (byte) 0);
    }

    /** Builds the frame {@code STX "16" '1' '0' ETX FF}. */
    public static ApduCommand buildAckPacket() {
        final StringBuilder sb = new StringBuilder();
        sb.append('\u0002');
        sb.append(16);
        sb.append('1');
        sb.append("0");
        sb.append('\u0003');
        sb.append('\f');
        return new ApduCommand(true, sb.toString().getBytes());
    }

    /** Builds the fixed frame {@code STX '1' '4' '1' ETX 0x00}. */
    public static ApduCommand buildStatusReply() {
        return new ApduCommand(true, (byte) 0x02,
                (byte) '1', (byte) '4', (byte) '1',
                (byte) 0x03, (byte) 0);
    }

    /** Builds the reader's stand-by frame {@code STX "0013" ETX LRC}. */
    public static ApduCommand buildCloseFrame() {
        return new ApduCommand(true, ("\u0002" + "0013" + "\u0003" + "\f").getBytes());
    }

    /** Wraps raw, already-framed bytes into a command. */
    public static ApduCommand wrapBytes(byte[] data) {
        return new ApduCommand(true, data);
    }

    // -----------------------------------------------------------------
    // Generic checksummed frame
    // -----------------------------------------------------------------

    /**
     * Builds the binary frame: optional STX + payload size (8 hex digits, converted to bytes), then
     * the payload, then its CRC32 (8 hex digits, converted to bytes), then optional reserved bytes.
     */
    public static ApduCommand buildChecksummedFrame(byte[] payload, int payloadSize,
                                                    boolean setTETypeOn, boolean setCountOn,
                                                    byte[] reservedBytes) {
        ByteBuilder frame = new ByteBuilder(payloadSize + 32);
        if (setTETypeOn) {
            frame.append('\u0002');
            String hexSize = Integer.toHexString(payloadSize);
            while (hexSize.length() < 8) {
                hexSize = "0" + hexSize;
            }
            frame.append(HexCodec.decode(hexSize));
        }

        frame.append(payload);

        Checksum crc = new CRC32();
        crc.update(payload, 0, payload.length);
        String crcHex = Long.toHexString(crc.getValue());
        while (crcHex.length() < 8) {
            crcHex = "0" + crcHex;                           // 8-char big-endian
        }
        frame.append(HexCodec.decode(crcHex));

        if (setCountOn && reservedBytes != null) {
            frame.append(HexCodec.decode(reservedBytes, 0, reservedBytes.length / 2));
        }
        return new ApduCommand(false, Arrays.copyOfRange(frame.data, 0, frame.length));
    }

    /**
     * Builds the login frame.
     *
     * <p>On sessions with {@code cb55Flag} and a "2." / "t2." identifier, the values sent in the
     * three trailing fields can be overridden by the CLI_CIT, CLI_IMT and CLI_PET (or CLI_AVT)
     * entries of the session's flag map.</p>
     *
     * @param session                  the owning session
     * @param terminalIdentifier       text sent right after the header
     * @param defaultPosLabel          label sent when no custom text is given
     * @param applicationVersionNumber numeric application version (3 digits)
     * @param feeStructure             value sent right after the version
     * @param customText               optional custom text to send instead of the label
     * @param demoModeActive           selects the demo option set
     * @param protocolVersion          sent as is unless -1
     */
    public static ApduCommand buildLoginRequest(TerminalAppContext session,
                                                String terminalIdentifier,
                                                String defaultPosLabel,
                                                int applicationVersionNumber,
                                                int feeStructure,
                                                String customText,
                                                boolean demoModeActive,
                                                int protocolVersion) {
        String citValue = "60";
        String imtValue = "2";
        String petValue = "60";
        if (session.cb55Flag &&
                (session.posIdentifier.startsWith("t2.") || session.posIdentifier.startsWith("2."))) {
            String cliCit = session.flagMap.get("CLI_CIT");
            if (cliCit != null && !cliCit.isEmpty()) {
                citValue = cliCit;
            }
            String cliImt = session.flagMap.get("CLI_IMT");
            if (cliImt != null && !cliImt.isEmpty()) {
                imtValue = cliImt;
            }
            String val = session.flagMap.get("CLI_PET");
            if (val != null && !val.contentEquals(petValue)) {
                petValue = val;
            } else {
                val = session.flagMap.get("CLI_AVT");
                if (val != null && !val.contentEquals(petValue)) {
                    petValue = val;
                }
            }
        }

        final StringBuilder b = new StringBuilder();
        b.append('\u0002');
        b.append(12);
        b.append('1');
        b.append(terminalIdentifier);
        b.append("22");
        if (protocolVersion != -1) {
            b.append(protocolVersion);
        } else if (demoModeActive) {
            b.append("504");
        } else {
            b.append("250");
        }
        if (demoModeActive) {
            b.append("E0F8C8");
        } else {
            b.append("E0B8C8");
        }
        b.append("E000F0A001");
        String versionText = Integer.toString(applicationVersionNumber);
        while (versionText.length() != 3) {
            versionText = "0" + versionText;
        }
        b.append(versionText);
        b.append(feeStructure);
        b.append(citValue).append('\u001c');
        b.append(imtValue).append('\u001c');
        b.append(petValue).append('\u001c');
        b.append('\u001c');
        b.append("fr").append('\u001c');
        if (customText == null || customText.isEmpty()) {
            if (defaultPosLabel.length() > 32) {
                defaultPosLabel = defaultPosLabel.substring(0, 32);
            }
            b.append(defaultPosLabel);
        } else {
            if (customText.length() > 32) {
                customText = customText.substring(0, 32);
            }
            b.append(customText);
        }
        b.append('\u0003');
        b.append('\f');

        return new ApduCommand(true, b.toString().getBytes());
    }

    /**
     * Builds the frame that starts a transaction on the terminal.
     *
     * <p>The timestamp, transaction type and amount fields are only added for terminals that
     * support them (depending on the session's identifier, tags and {@code cardFilter}).</p>
     */
    public static ApduCommand buildSessionRequest(TerminalAppContext session, int cardFilter, long amount) {
        boolean tagsDefined = session.transactionTags != null && !session.transactionTags.isEmpty();

        // 2.x / 4.x identifiers, except the listed versions
        boolean pm4xx = (session.posIdentifier.startsWith("t2.") || session.posIdentifier.startsWith("2.")
                || session.posIdentifier.startsWith("t4.") || session.posIdentifier.startsWith("4."))
                && !(session.posIdentifier.startsWith("t2.30.43") || session.posIdentifier.startsWith("2.30.43")
                || session.posIdentifier.startsWith("t2.30.44") || session.posIdentifier.startsWith("2.30.44")
                || session.posIdentifier.startsWith("t4.0.27") || session.posIdentifier.startsWith("4.0.27")
                || session.posIdentifier.startsWith("t4.0.34") || session.posIdentifier.startsWith("4.0.34"));

        boolean advancedTerminal = (tagsDefined && pm4xx);
        if (cardFilter != 1 && cardFilter != 2 && cardFilter != 3) {
            advancedTerminal = false;
        }

        final StringBuilder b = new StringBuilder();
        b.append('\u0002');
        b.append(41);
        b.append('1');

        if (session.chipEnabled) {
            if (advancedTerminal) {
                b.append("9");
            } else {
                b.append("2");
            }
        } else if (advancedTerminal) {
            b.append("9");
        } else {
            b.append("3");
        }
        b.append("09");

        // 2.x identifiers with cb55Flag, except the listed versions
        boolean specificF0FlagsRequired = false;
        if (session.cb55Flag && (session.posIdentifier.startsWith("t2.") || session.posIdentifier.startsWith("2."))) {
            if (!(session.posIdentifier.startsWith("t2.30.3") || session.posIdentifier.startsWith("2.30.3")
                    || session.posIdentifier.startsWith("t2.30.4") || session.posIdentifier.startsWith("2.30.4")
                    || session.posIdentifier.startsWith("t2.30.50") || session.posIdentifier.startsWith("2.30.50")
                    || session.posIdentifier.startsWith("t2.30.53") || session.posIdentifier.startsWith("2.30.53")
                    || session.posIdentifier.startsWith("t2.30.54") || session.posIdentifier.startsWith("2.30.54")
                    || session.posIdentifier.startsWith("t2.30.55") || session.posIdentifier.startsWith("2.30.55")
                    || session.posIdentifier.startsWith("t2.30.56") || session.posIdentifier.startsWith("2.30.56")
                    || session.posIdentifier.startsWith("t2.30.57") || session.posIdentifier.startsWith("2.30.57")
                    || session.posIdentifier.startsWith("t2.30.59") || session.posIdentifier.startsWith("2.30.59"))) {
                specificF0FlagsRequired = true;
            }
        }

        // Timestamp, transaction type, amount.
        if (advancedTerminal || specificF0FlagsRequired) {
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
            long now = System.currentTimeMillis() + session.timeGap;
            Date currentTime = new Date(now);
            b.append(sdfDate.format(currentTime));

            b.append('\u001c');
            if (cardFilter == 1) {
                b.append("00");
            } else if (cardFilter == 2) {
                b.append("20");
            } else if (cardFilter == 3) {
                b.append("22");
            } else {
                b.append("00");
            }
            b.append('\u001c');
            b.append(amount);
            b.append('\u001c');
            b.append("0");

            if (specificF0FlagsRequired) {
                b.append('\u001c');
                b.append('\u001c');
                b.append("2");
            }
        }

        b.append('\u0003');
        b.append('\f');

        return new ApduCommand(true, b.toString().getBytes());
    }

    /** Builds a query frame ({@code STX "49" code '0' ETX FF}). */
    public static ApduCommand buildQueryFrame(int queryCode) {
        final StringBuilder b = new StringBuilder();
        b.append('\u0002');
        b.append(49);
        b.append(queryCode);
        b.append("0");
        b.append('\u0003');
        b.append('\f');
        return new ApduCommand(true, b.toString().getBytes());
    }

    /**
     * Builds a frame with an explicit header ({@code STX channel type '2'}) followed by the given
     * strings.
     */
    public static ApduCommand buildListFrame(int channel, int type, int mode, ArrayList<String> retailerSpecific) {
        final StringBuilder b = new StringBuilder();
        b.append('\u0002');
        b.append(channel);
        b.append(type);
        b.append(2);
        if (retailerSpecific != null) {
            for (String s : retailerSpecific) {
                b.append(s);
            }
        }
        b.append('\u0003');
        b.append('\f');
        return new ApduCommand(true, b.toString().getBytes());
    }

    /**
     * Builds the user-profile frame from the given transaction context.
     */
    public static ApduCommand buildUserProfileFrame(int channel, PaymentTransaction details, int tcpMnuOnTGMSB, int tcpMnuOnTGRS6, String zeroString) {
        final StringBuilder sb = new StringBuilder();
        sb.append('\u0002');
        sb.append(42);
        sb.append(channel);
        sb.append(tcpMnuOnTGMSB);
        sb.append(details.headerCode);
        sb.append(zeroString);
        sb.append(details.headerValue);
        sb.append('\u001c');
        sb.append('\u001c');
        sb.append(details.labelValue);
        sb.append('\u001c');

        sb.append(details.compositeStart);
        sb.append(details.compositeEnd);
        sb.append('\u001c');
        sb.append(details.referenceValue);
        sb.append('\u001c');

        sb.append(HexCodec.encode(details.firstHexBlock));
        sb.append(HexCodec.encode(details.secondHexBlock));
        sb.append(HexCodec.encode(details.thirdHexBlock));

        sb.append('\u001c');
        sb.append(0);
        sb.append('\u001c');
        sb.append(details.primaryOption);

        sb.append('\u001c');
        sb.append(details.secondaryOption);

        sb.append('\u001c');
        sb.append(details.tertiaryOption);

        sb.append('\u001c');
        sb.append(details.extraOption);

        sb.append('\u001c');
        sb.append(details.layoutFlags);

        sb.append('\u001c');
        sb.append(details.trailingValue);

        sb.append('\u001c');
        sb.append("6");

        sb.append('\u001c');
        sb.append("1");

        sb.append('\u0003');
        sb.append('\f');

        return new ApduCommand(true, sb.toString().getBytes());
    }

    /**
     * Builds the counter frame ({@code STX "43" channel currencyNumber 0 0 0 ETX FF}).
     */
    public static ApduCommand buildCounterFrame(int channel, int currencyNumber) {
        final StringBuilder b = new StringBuilder();
        b.append('\u0002');
        b.append(43);
        b.append(channel);
        b.append(currencyNumber);
        b.append(0);
        b.append(0);
        b.append(0);
        b.append('\u0003');
        b.append('\f');
        return new ApduCommand(true, b.toString().getBytes());
    }

    /**
     * Builds an ACK frame ({@code STX "48" channel '0' ETX FF}).
     */
    public static ApduCommand buildAckFrame(int channel) {
        final StringBuilder b = new StringBuilder();
        b.append('\u0002');
        b.append(48);
        b.append(channel);
        b.append("0");
        b.append('\u0003');
        b.append('\f');
        return new ApduCommand(true, b.toString().getBytes());
    }

    /**
     * Builds a payment result frame. A negative {@code status2} is sent as 3; the optional fields
     * are only sent when {@code responseCode} is positive.
     */
    public static ApduCommand buildPaymentFrame(int channel, int status1, int status2, int responseCode,
                                                  String nfcUid, String nfcUsn, String opaqueCloudBlob) {
        final StringBuilder b = new StringBuilder();
        b.append('\u0002');
        b.append(46);
        b.append(channel);
        b.append(status1);
        if (status2 < 0)
            status2 = 3;
        b.append(status2);
        if (responseCode > 0) {
            b.append(responseCode);
            if (nfcUid != null && !nfcUid.isEmpty()) {
                b.append(nfcUid);
                b.append('\u001c');
                if (nfcUsn != null && !nfcUsn.isEmpty()) {
                    b.append(nfcUsn);
                    b.append('\u001c');
                    if (opaqueCloudBlob != null && !opaqueCloudBlob.isEmpty()) {
                        b.append(opaqueCloudBlob);
                    }
                }
            }
        }
        b.append('\u0003');
        b.append('\f');
        return new ApduCommand(true, b.toString().getBytes());
    }

    /**
     * Builds the status frame ({@code STX "47" redundantChannel channel '0' ETX FF}).
     */
    public static ApduCommand buildStatusFrame(int redundantChannel, int channel) {
        final StringBuilder b = new StringBuilder();
        b.append('\u0002');
        b.append(47);
        b.append(redundantChannel);
        b.append(channel);
        b.append("0");
        b.append('\u0003');
        b.append('\f');
        return new ApduCommand(true, b.toString().getBytes());
    }

    /**
     * Builds the transaction-time frame.
     */
    public static ApduCommand buildTimedFrame(int channel, int PED_rcspn, long mnuOnTgVal) {
        final StringBuilder b = new StringBuilder();
        b.append('\u0002');
        b.append(53);
        b.append(channel);
        b.append(PED_rcspn);
        b.append(0);
        b.append("00");
        b.append('\u001c');
        b.append(mnuOnTgVal);
        b.append('\u001c');
        b.append("0");
        b.append('\u0003');
        b.append('\f');
        return new ApduCommand(true, b.toString().getBytes());
    }

    /**
     * Builds the device code-settings frame.
     */
    public static ApduCommand buildCodeFrame(int channel, int p1, int p2) {
        final StringBuilder b = new StringBuilder();
        b.append('\u0002');
        b.append(52);
        b.append(channel);
        b.append(0);
        b.append(p2);
        b.append('\u0003');
        b.append('\f');
        return new ApduCommand(true, b.toString().getBytes());
    }

    public static ApduCommand buildDbFrame(int channel, int p1) {
        final StringBuilder b = new StringBuilder();
        b.append('\u0002');
        b.append(52);
        b.append(channel);
        b.append(2);
        b.append("DB");
        b.append('\u0003');
        b.append('\f');
        return new ApduCommand(true, b.toString().getBytes());
    }

    /**
     * Builds the text-display frame carrying {@code text} and {@code duration}.
     */
    public static ApduCommand buildTextMessage(int separatorField, String text, long duration) {
        final StringBuilder b = new StringBuilder();
        b.append('\u0002');
        b.append(62);
        b.append(separatorField);
        b.append(text);
        b.append('\u001c');
        b.append(duration);
        b.append('\u001c');
        b.append('\u0003');
        b.append('\f');
        return new ApduCommand(true, b.toString().getBytes());
    }
}
