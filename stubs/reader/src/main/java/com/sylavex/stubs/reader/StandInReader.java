/*
 * Stand-in for the card reader that MPosClient drives over Bluetooth SPP or USB bulk endpoints.
 * It is not the reader's firmware: a plain replacement that speaks the frame protocol (STX payload
 * ETX LRC, one-byte ACK 06 / NAK 15) from the frames it receives and a card configured in it, so
 * that the project's reader code can run in tests. ReaderLinks puts it behind a Bluetooth socket
 * or a USB device under Robolectric's shadows.
 */
package com.sylavex.stubs.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * The reader's side of the protocol. One thread serves one link at a time: it ACKs each host frame
 * whose LRC is right (NAK otherwise), answers 151 (status), 161, 141, the stand-by frame 0013,
 * 12 (level 2) and 62 (file download), and on 41 (start) plays the configured card: a chip
 * payment (49 events, then 42/43/46/47/48 each twice: the host's tag list, then the values) or a
 * swipe (53 then 52).
 */
public final class StandInReader {

	static final byte STX = 2, ETX = 3, ACK = 6, NAK = 21;
	static final char FS = 0x1C, US = 0x1F;

	/** The byte link as the reader sees it. */
	interface Link {
		/** Copies the bytes the host has sent so far (none: 0); throws once the link is closed. */
		int read(byte[] buffer) throws IOException;

		void write(byte[] data) throws IOException;
	}

	/** Ends the transaction being played: the host sent the stand-by frame, or no reply. */
	static final class Stop extends IOException {
		Stop(String message) {
			super(message);
		}
	}

	/** A card: its EMV data (tag → hex) and its track 2. */
	public static final class Card {
		final boolean chip;
		final String pan;
		final String expiry;
		final Map<String, String> tags = new HashMap<String, String>();
		String pin;
		int atc;

		private Card(boolean chip, String pan, String expiry) {
			this.chip = chip;
			this.pan = pan;
			this.expiry = expiry;
			tags.put("5A", pan.length() % 2 == 0 ? pan : pan + "F");
			tags.put("5F24", expiry + "31");
			tags.put("5F25", "200101");
			tags.put("5F28", "0250");
			tags.put("5F30", "0201");
			tags.put("5F34", "01");
			tags.put("82", "3C00");
			tags.put("84", "A0000000421010");
			tags.put("9F06", "A0000000421010");
			tags.put("50", "CB");
			tags.put("9F12", "CB");
			tags.put("5F2D", "fr");
			tags.put("87", "01");
			tags.put("8C", "9F02069F03069F1A0295055F2A029A039C019F3704");
			tags.put("8D", "910A8A0295059F3704");
			tags.put("8E", "000000000000000042031E031F03");
			tags.put("9F07", "FF00");
			tags.put("9F08", "0002");
			tags.put("9F0A", "");
			tags.put("9F0D", "B450840000");
			tags.put("9F0E", "0000000000");
			tags.put("9F0F", "B470848000");
			tags.put("9F10", "06010A03A00000");
			tags.put("9F11", "01");
			tags.put("9F17", "03");
			tags.put("9F42", "0978");
			tags.put("9F4E", "");
		}

		/** A chip card with the given PAN and expiry (YYMM). */
		public static Card chip(String pan, String expiry) {
			return new Card(true, pan, expiry);
		}

		/** A magnetic-stripe card with the given PAN and expiry (YYMM). */
		public static Card swipe(String pan, String expiry) {
			return new Card(false, pan, expiry);
		}

		/** The cardholder enters this PIN, sent online (46, or 52 for a swipe). */
		public Card pin(String pin) {
			this.pin = pin;
			return this;
		}

		String track2() {
			return pan + "=" + expiry + "2010000000000";
		}
	}

	private final String serial;
	private final String version;
	private final String ksnPrefix;
	private volatile Card card;
	private Card playing;
	private final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
	private final List<String> hostFrames = Collections.synchronizedList(new ArrayList<String>());

	private Link link;
	private final ByteArrayOutputStream in = new ByteArrayOutputStream();
	private final ArrayDeque<String> pending = new ArrayDeque<String>();
	private int counter;

	// From the host's frames: level 2 (12) and start (41).
	private String country = "0250";
	private String currency = "0978";
	private String capabilities = "E0B8C8";
	private String type = "00";
	private long amount;

	/** A reader with an 8-character serial number and a firmware version such as "t2.30.60". */
	public StandInReader(String serial, String version) {
		if (serial.length() != 8) {
			throw new IllegalArgumentException("the serial number has 8 characters");
		}
		this.serial = serial;
		this.version = version;
		this.ksnPrefix = "FFFF" + serial + "00";
	}

	/** The card the next transaction is played with; null: no card is presented. */
	public StandInReader card(Card card) {
		this.card = card;
		return this;
	}

	public String serial() {
		return serial;
	}

	/** The files the host downloaded (62), by name. */
	public Map<String, byte[]> files() {
		return files;
	}

	/** Every valid frame the host sent, as text without STX, ETX and LRC, in order. */
	public List<String> hostFrames() {
		return hostFrames;
	}

	/** Serves one link until it closes. */
	void serve(Link link) {
		this.link = link;
		in.reset();
		pending.clear();
		try {
			while (true) {
				String frame = next(-1);
				try {
					handle(frame);
				} catch (RuntimeException e) {
					// a frame the stand-in does not understand: it was ACKed, it gets no answer
				}
			}
		} catch (IOException e) {
			// the link closed
		}
	}

	private void handle(String frame) throws IOException {
		if (frame.equals("151")) {
			send("1500" + serial + version + FS + ksn() + FS + serial.substring(0, 4) + FS + "FW-" + version);
		} else if (frame.startsWith("16")) {
			send("1610");
		} else if (frame.startsWith("14")) {
			send("1410");
		} else if (frame.equals("0013")) {
			standBy();
		} else if (frame.startsWith("12")) {
			levelTwo(frame);
			send("1210");
		} else if (frame.startsWith("41")) {
			start(frame);
			try {
				playing = card;
				if (playing != null && playing.chip) {
					chip(playing);
				} else if (playing != null) {
					swipe(playing);
				}
			} catch (Stop stop) {
				// the host gave up the transaction
				if (stop.getMessage().equals("stand-by")) {
					standBy();
				}
			}
		} else if (frame.startsWith("62")) {
			download(frame);
		}
	}

	private void standBy() throws IOException {
		send("0010");
	}

	/** Level 2: 12 '1' serial "22" country capabilities "E000F0A001" currency fraction ... */
	private void levelTwo(String frame) {
		int at = frame.indexOf("E000F0A001");
		if (at < 6) {
			return;
		}
		capabilities = frame.substring(at - 6, at);
		currency = "0" + frame.substring(at + 10, at + 13);
		int countryAt = frame.startsWith(serial, 3) ? 3 + serial.length() + 2 : -1;
		if (countryAt > 0 && countryAt < at - 6) {
			country = pad(frame.substring(countryAt, at - 6), 4);
		}
	}

	/** Start: 41 '1' mode "09" [yyMMddHHmmss FS type FS amount FS 0 ...]. */
	private void start(String frame) {
		String[] f = frame.split(String.valueOf(FS), -1);
		amount = 0;
		type = "00";
		if (f.length >= 3) {
			type = f[1];
			amount = Long.parseLong(f[2]);
		}
	}

	// -----------------------------------------------------------------
	// Chip card
	// -----------------------------------------------------------------

	private void chip(Card c) throws IOException {
		c.atc++;
		counter++;
		Map<String, String> data = new HashMap<String, String>(c.tags);
		data.put("9F36", String.format("%04X", c.atc));
		data.put("9F37", unpredictable());
		data.put("9F27", "80");
		data.put("95", "0000008000");
		data.put("9B", "E800");
		data.put("8A", "");
		data.put("91", "");

		event("A0");
		event("A1");
		// 42: application data; a refusal ends with 48.
		if (exchange("42", "0", data).charAt(3) != '0') {
			terminate(data);
			event("A3");
			return;
		}
		data.put("9F26", cryptogram(c, "ARQC"));
		if (exchange("43", "0", data).charAt(3) != '0') {
			terminate(data);
			event("A3");
			return;
		}
		// 46: go online with the ARQC; the host's reply carries the authorisation.
		String first46 = "0";
		if (c.pin != null) {
			first46 += "" + FS + FS + FS + pinBlock(c) + US + ksn() + "0";
		}
		String auth = exchange("46", first46, data);
		boolean approved = auth.length() > 5 && auth.charAt(3) == '0' && auth.charAt(5) == '1';
		if (auth.length() > 6) {
			String[] issuer = auth.substring(6).split(String.valueOf(FS), -1);
			data.put("8A", issuer[0]);
			data.put("91", issuer.length > 1 ? issuer[1] : "");
		}
		if (data.get("8A").isEmpty()) {
			data.put("8A", approved ? "00" : "Z3");
		}
		// 47: the card's result, then the TC or AAC; the card is taken out (A3) without waiting for
		// the host's result, which comes for a debit only.
		data.put("9F27", approved ? "40" : "00");
		data.put("9F26", cryptogram(c, approved ? "TC" : "AAC"));
		data.put("9B", "F800");
		exchange("47", "0" + FS + (approved ? '0' : '1'), data);
		event("A3");
	}

	/** 48: the reader ends the transaction (reason 00). */
	private void terminate(Map<String, String> data) throws IOException {
		data.put("9F27", "00");
		exchange("48", "00", data);
	}

	/** One 49 event: the host shows it and answers "49 seq 0" (after a debit's 47 result, if any). */
	private void event(String subCode) throws IOException {
		String seq = seq();
		send("49" + seq + subCode);
		while (reply("49").startsWith("47")) {
			// the host's 47 result of a debit, sent while the event was on its way
		}
	}

	/**
	 * One two-pass exchange: the first frame, the host's tag list (code seq '2' tags), the values
	 * in that order; returns the host's result frame, or for 47 (whose result the host sends only
	 * for a debit) just code seq.
	 */
	private String exchange(String code, String first, Map<String, String> data) throws IOException {
		String seq = seq();
		send(code + seq + first);
		String answer = reply(code);
		if (answer.length() < 4 || answer.charAt(3) != '2') {
			return answer;
		}
		StringBuilder values = new StringBuilder(code).append(seq);
		for (String tag : splitTags(answer.substring(4))) {
			values.append(value(tag, data)).append(FS);
		}
		// The host stops reading values 38 bytes before the frame's end: a 16-character masked
		// PAN and 20 characters that it reads as bit 63 when D7 has no US part.
		String pan = playing.pan;
		values.append(pan.substring(0, 6)).append("XXXXXX").append(pan.substring(pan.length() - 4));
		values.append(ksn());
		send(values.toString());
		if (code.equals("47")) {
			return code + seq;
		}
		return reply(code);
	}

	/** The value of one tag as the host parses it: hex, or text for 50/8A/5F2D/9F12/9F4E. */
	private String value(String tag, Map<String, String> data) {
		Date now = new Date();
		switch (tag) {
		case "9F02":
			return pad(Long.toString(amount), 12);
		case "9F03":
			return "000000000000";
		case "5F2A":
			return currency;
		case "9F1A":
			return country;
		case "9A":
			return new SimpleDateFormat("yyMMdd", Locale.ROOT).format(now);
		case "9F21":
			return new SimpleDateFormat("HHmmss", Locale.ROOT).format(now);
		case "9C":
			return type;
		case "9F33":
			return capabilities;
		case "9F34":
			return playing.pin != null ? "420300" : "1F0302";
		case "9F35":
			return "22";
		case "9F39":
			return playing.chip ? "05" : "90";
		case "9F09":
			return "0002";
		case "9F41":
			return pad(Integer.toString(counter), 8);
		case "D7":
			return new SimpleDateFormat("yyMMddHHmmss", Locale.ROOT).format(now);
		case "D8":
			return Integer.toString(counter);
		default:
			String v = data.get(tag);
			return v == null ? "" : v;
		}
	}

	/** Splits the host's tag list: BER-TLV tags, a one-byte tag padded with "00". */
	static List<String> splitTags(String list) {
		List<String> tags = new ArrayList<String>();
		int at = 0;
		while (at + 2 <= list.length()) {
			int end = at + 2;
			if ((Integer.parseInt(list.substring(at, at + 2), 16) & 0x1F) == 0x1F) {
				while (end + 2 <= list.length() && (Integer.parseInt(list.substring(end, end + 2), 16) & 0x80) != 0) {
					end += 2;
				}
				end = Math.min(end + 2, list.length());
			}
			tags.add(list.substring(at, end));
			at = end;
			if (tags.get(tags.size() - 1).length() == 2 && list.startsWith("00", at)) {
				at += 2;
			}
		}
		return tags;
	}

	// -----------------------------------------------------------------
	// Swiped card
	// -----------------------------------------------------------------

	/**
	 * 53 (track data, checked by the server), then 52 (authorisation and completion; for a refund
	 * or void the host may first ask for the merchant's signature data, tag DB).
	 */
	private void swipe(Card c) throws IOException {
		counter++;
		Map<String, String> data = new HashMap<String, String>(c.tags);
		String track = ";" + c.track2() + "?" + US + c.track2().replace('=', 'D') + US + c.pan;
		if (exchange("53", track, data).charAt(3) != '0') {
			terminate(data);
			return;
		}
		String pin = c.pin != null ? "" + FS + FS + pinBlock(c) + US + ksn() + "0" : "";
		exchange("52", "0" + track + pin, data);
	}

	// -----------------------------------------------------------------
	// File download (62)
	// -----------------------------------------------------------------

	/**
	 * 62 '1' name FS size FS: the reader is ready (62 seq '0'); then come raw blocks, each ACKed:
	 * the first STX + 4-byte size, each up to 1024 data bytes + CRC32, the last followed by the
	 * file's MAC; the reader ends with 62 seq '2' (or '6' on a bad CRC).
	 */
	private void download(String frame) throws IOException {
		String name = frame.substring(3, Math.max(3, frame.indexOf(FS)));
		send("6210");
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		boolean first = true;
		char result = '2';
		while (true) {
			byte[] block = block(first ? 30000 : 1000);
			if (block == null) {
				break; // the last block was a full one with no MAC
			}
			int from = first ? 5 : 0;
			first = false;
			int size = -1;
			for (int n = Math.min(1024, block.length - from - 4); n >= 0 && size < 0; n--) {
				CRC32 crc = new CRC32();
				crc.update(block, from, n);
				long sent = 0;
				for (int i = 0; i < 4; i++) {
					sent = (sent << 8) | (block[from + n + i] & 0xFF);
				}
				if (sent == crc.getValue()) {
					size = n;
				}
			}
			link.write(new byte[] { ACK });
			if (size < 0) {
				result = '6';
				break;
			}
			file.write(block, from, size);
			if (size < 1024 || from + size + 4 < block.length) {
				break;
			}
		}
		if (result == '2') {
			files.put(name, file.toByteArray());
		}
		send("62" + seq() + result);
	}

	/** One raw block: the bytes up to a 50 ms pause; null when none comes in time. */
	private byte[] block(long timeout) throws IOException {
		long end = System.currentTimeMillis() + timeout;
		while (in.size() == 0) {
			if (System.currentTimeMillis() > end) {
				return null;
			}
			pull();
		}
		int size;
		do {
			size = in.size();
			pause(50);
			pull();
		} while (in.size() != size);
		byte[] block = in.toByteArray();
		in.reset();
		return block;
	}

	// -----------------------------------------------------------------
	// Frames
	// -----------------------------------------------------------------

	/** The host's next reply; the stand-by frame ends the exchange. */
	private String reply(String code) throws IOException {
		String frame = next(65000);
		if (frame == null) {
			throw new Stop("no reply to " + code);
		}
		if (frame.equals("0013")) {
			throw new Stop("stand-by");
		}
		return frame;
	}

	/** Sends one frame and waits for its ACK, resending up to 3 times. */
	private void send(String payload) throws IOException {
		byte[] p = payload.getBytes(StandardCharsets.ISO_8859_1);
		byte[] frame = new byte[p.length + 3];
		frame[0] = STX;
		System.arraycopy(p, 0, frame, 1, p.length);
		frame[p.length + 1] = ETX;
		frame[p.length + 2] = lrc(frame);
		for (int attempt = 0; attempt < 3; attempt++) {
			link.write(frame);
			long end = System.currentTimeMillis() + 3000;
			while (System.currentTimeMillis() < end) {
				int b = element();
				if (b == ACK) {
					return;
				}
				if (b == NAK) {
					break;
				}
				if (b < 0) {
					pull();
				}
			}
		}
	}

	/** The next host frame (ACKed), waiting up to timeout ms (-1: no limit); null on timeout. */
	private String next(long timeout) throws IOException {
		long end = timeout < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
		while (pending.isEmpty()) {
			if (System.currentTimeMillis() > end) {
				return null;
			}
			if (element() < 0) {
				pull();
			}
		}
		return pending.poll();
	}

	/**
	 * Takes one element from the bytes received: a one-byte ACK/NAK is returned, a complete frame
	 * is ACKed (or NAKed) and queued in pending (returns 0); -1 when nothing complete is there.
	 */
	private int element() throws IOException {
		byte[] b = in.toByteArray();
		int start = 0;
		while (start < b.length && b[start] != STX && b[start] != ACK && b[start] != NAK) {
			start++;
		}
		if (start < b.length && b[start] != STX) {
			keep(b, start + 1);
			return b[start];
		}
		int etx = start + 1;
		while (etx < b.length && b[etx] != ETX) {
			etx++;
		}
		if (etx + 1 >= b.length) {
			keep(b, start);
			return -1;
		}
		byte[] frame = new byte[etx + 2 - start];
		System.arraycopy(b, start, frame, 0, frame.length);
		keep(b, etx + 2);
		if (lrc(frame) == frame[frame.length - 1]) {
			link.write(new byte[] { ACK });
			String text = new String(frame, 1, frame.length - 3, StandardCharsets.ISO_8859_1);
			hostFrames.add(text);
			pending.add(text);
		} else {
			link.write(new byte[] { NAK });
		}
		return 0;
	}

	private void keep(byte[] b, int from) {
		in.reset();
		in.write(b, from, b.length - from);
	}

	private void pull() throws IOException {
		byte[] buffer = new byte[2048];
		int n = link.read(buffer);
		if (n > 0) {
			in.write(buffer, 0, n);
		} else {
			pause(5);
		}
	}

	/** XOR of the bytes from index 1 up to the one before the last. */
	static byte lrc(byte[] frame) {
		byte lrc = 0;
		for (int i = 1; i < frame.length - 1; i++) {
			lrc ^= frame[i];
		}
		return lrc;
	}

	// -----------------------------------------------------------------
	// Values
	// -----------------------------------------------------------------

	private String seq() {
		return Integer.toString(counter % 9 + 1);
	}

	private String ksn() {
		return ksnPrefix + pad(Integer.toString(counter), 6);
	}

	private static String unpredictable() {
		return String.format("%08X", (int) (Math.random() * Integer.MAX_VALUE));
	}

	/** 8 bytes derived from the card's PAN, ATC, the amount and the kind of cryptogram. */
	private String cryptogram(Card c, String kind) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] h = md.digest((kind + c.pan + c.atc + amount + currency).getBytes(StandardCharsets.US_ASCII));
			StringBuilder hex = new StringBuilder();
			for (int i = 0; i < 8; i++) {
				hex.append(String.format("%02X", h[i]));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** ISO 9564 format 0 PIN block (in clear: the stand-in holds no key). */
	private static String pinBlock(Card c) {
		String block = pad("0" + c.pin.length() + c.pin + "FFFFFFFFFFFFFF", 16).substring(0, 16);
		String pan = ("0000" + c.pan.substring(c.pan.length() - 13, c.pan.length() - 1));
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			out.append(Integer.toHexString(Character.digit(block.charAt(i), 16) ^ Character.digit(pan.charAt(i), 16)).toUpperCase(Locale.ROOT));
		}
		return out.toString();
	}

	private static String pad(String s, int length) {
		StringBuilder b = new StringBuilder();
		while (b.length() + s.length() < length) {
			b.append('0');
		}
		return b.append(s).toString();
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
