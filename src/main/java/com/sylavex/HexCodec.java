package com.sylavex;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Random;

/**
 * Hex, base64 and CRC helpers, with the sleeps and elapsed-time checks of the reader and terminal
 * links, and the app-private file helpers.
 */
public final class HexCodec {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();
	private static final Random random = new Random();

	private HexCodec() {
	}

	/** Upper-case hex of the whole array; "" for null. */
	public static String encode(byte[] data) {
		return data == null ? "" : encode(data, 0, data.length);
	}

	public static String encode(byte[] data, int offset, int length) {
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			sb.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	/** The bytes of a hex string, or null when it is null, of odd length or not hex. */
	public static byte[] decode(String hex) {
		if (hex == null || hex.length() % 2 != 0) {
			return null;
		}
		byte[] out = new byte[hex.length() / 2];
		return decode(out, 0, hex, 0, out.length) == out.length ? out : null;
	}

	/** Decodes count bytes from the hex text at offset into dst; returns how many were decoded. */
	public static int decode(byte[] dst, int dstOffset, String hex, int offset, int count) {
		for (int i = 0; i < count; i++) {
			int p = offset + 2 * i;
			if (p + 2 > hex.length()) {
				return i;
			}
			int hi = Character.digit(hex.charAt(p), 16);
			int lo = Character.digit(hex.charAt(p + 1), 16);
			if (hi < 0 || lo < 0) {
				return i;
			}
			dst[dstOffset + i] = (byte) ((hi << 4) | lo);
		}
		return count;
	}

	/** Decodes count bytes from hex digits held as ASCII bytes, starting at offset. */
	public static byte[] decode(byte[] hexAscii, int offset, int count) {
		byte[] out = new byte[count];
		decode(out, 0, new String(hexAscii, offset, 2 * count), 0, count);
		return out;
	}

	public static String toBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/** A random string of the given length; "n" asks for digits only, else hex digits. */
	public static String generate(String length, String kind) {
		int n = Integer.parseInt(length);
		int radix = "n".equals(kind) ? 10 : 16;
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < n; i++) {
			sb.append(Character.toUpperCase(Character.forDigit(random.nextInt(radix), radix)));
		}
		return sb.toString();
	}

	/** CRC-16/CCITT (polynomial 0x1021) of the first length bytes, seeded with 0xFFFF. */
	public static int crc16(byte[] data, int length) {
		return crc16Seeded(data, length, 0xFFFF);
	}

	/** Continues a CRC-16/CCITT from seed over the first length bytes. */
	public static int crc16Seeded(byte[] data, int length, int seed) {
		int crc = seed & 0xFFFF;
		for (int i = 0; i < length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int b = 0; b < 8; b++) {
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
			}
		}
		return crc;
	}

	public static boolean verifyCrc(byte[] data, int length, int expected) {
		return crc16(data, length) == expected;
	}

	/** A trace line of bytes sent (direction 1) or received (0): hex and printable text. */
	public static String dump(int direction, byte[] data, int offset, int length) {
		StringBuilder text = new StringBuilder();
		for (int i = offset; i < offset + length; i++) {
			char c = (char) (data[i] & 0xFF);
			text.append(c >= 0x20 && c < 0x7F ? c : '.');
		}
		return String.format(Locale.ROOT, "%s %d bytes: %s [%s]", direction == 1 ? ">>" : "<<", length,
				encode(data, offset, length), text);
	}

	/** Sleeps; returns 0, or -1 when the thread was interrupted. */
	public static int sleep(long millis) {
		try {
			Thread.sleep(millis);
			return 0;
		} catch (InterruptedException e) {
			return -1;
		}
	}

	/** Whether millis have passed since start (both in System.currentTimeMillis terms). */
	public static boolean hasElapsed(long start, long millis) {
		return System.currentTimeMillis() - start >= millis;
	}

	/** The text of an app-private file, or null when it cannot be read. */
	public static String readFile(Context context, String name) {
		try (FileInputStream in = context.openFileInput(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			for (int n; (n = in.read(chunk)) > 0; ) {
				out.write(chunk, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/** Replaces an app-private file with the given text. */
	public static void writeFile(Context context, String name, String data) {
		try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(data.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			BufferingLogger.instance.severe("writeFile() " + e);
		}
	}
}
