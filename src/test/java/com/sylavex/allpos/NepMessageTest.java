/*
 * The tests build a message through SylavexLib, carry its text through ISO-8859-1 bytes into a
 * fresh message, and read the fields back, so writing and parsing are checked together. Messages
 * are named by the long handles that createNepMessage returns and are looked up in lib.messages.
 */
package com.sylavex.allpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sylavex.NepMessage;
import com.sylavex.SylavexLib;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** NepMessage rules as SylavexLib uses them: escaped values and fields repeated by index. */
public class NepMessageTest {

	private final SylavexLib lib = new SylavexLib();

	/** The bytes a message is sent as, read back into a new message as the proxy does. */
	private long overTheWire(long sent) {
		// ISO-8859-1 maps each char up to 255 to one byte and back, so the text arrives unchanged.
		byte[] bytes = lib.messages.get(sent).data.getBytes(StandardCharsets.ISO_8859_1);
		long received = lib.createNepMessage();
		lib.messages.get(received).data = new String(bytes, StandardCharsets.ISO_8859_1);
		return received;
	}

	@Test
	public void valueWithDelimitersAndEscapesSurvivesTheRoundTrip() {
		String value = "a[b]c/d//{x}/{[OTHER]z/";
		long sent = lib.createNepMessage();
		// setNepField returns 1 when the field is added.
		assertEquals(1, lib.setNepField(sent, "TEXT_LINE", value));
		assertEquals(1, lib.setNepField(sent, "AMOUNT", "1250"));
		// on the wire '[' and ']' only delimit names
		assertEquals("[TEXT_LINE]a/{b/}c//d////{x}//{/{OTHER/}z//[AMOUNT]1250", lib.messages.get(sent).data);

		long received = overTheWire(sent);
		// Tracing the expected text: '[' becomes '/{', ']' becomes '/}', '/' doubles, and '{' and
		// '}' stay as they are. So the value's own '/{' goes out as '//{', and it must not read
		// back as an escaped '['.
		assertEquals(value, lib.getNepField(received, "TEXT_LINE"));
		assertEquals("1250", lib.getNepField(received, "AMOUNT"));
		// The [OTHER] inside the value was escaped, so no field of that name exists.
		assertNull(lib.getNepField(received, "OTHER"));
		NepMessage msg = lib.messages.get(received);
		// Field indexes start at 0 with TEXT_LINE; one past the last gives null.
		assertEquals("AMOUNT", msg.getFieldName(1));
		assertNull(msg.getFieldName(2));
	}

	@Test
	public void repeatedFieldIsReadInOrderByIndex() {
		long sent = lib.createNepMessage();
		lib.setNepField(sent, "INPUT_TEXT", "first]");
		lib.setNepField(sent, "AUTH_NEEDED", "0");
		lib.setNepField(sent, "INPUT_TEXT", "");
		lib.setNepField(sent, "AUTH_NEEDED", "1");
		lib.setNepField(sent, "INPUT_TEXT", "[third");

		long received = overTheWire(sent);
		// Indexes count only the occurrences of the given name, so INPUT_TEXT runs from 0 to 2
		// although AUTH_NEEDED fields sit between them.
		assertEquals("first]", lib.getRepeatableNepField(received, "INPUT_TEXT", 0));
		// An empty value reads back as an empty string; only the absent index 3 gives null.
		assertEquals("", lib.getRepeatableNepField(received, "INPUT_TEXT", 1));
		assertEquals("[third", lib.getRepeatableNepField(received, "INPUT_TEXT", 2));
		assertNull(lib.getRepeatableNepField(received, "INPUT_TEXT", 3));
		assertEquals("1", lib.getRepeatableNepField(received, "AUTH_NEEDED", 1));
		assertNull(lib.getRepeatableNepField(received, "AUTH_NEEDED", 2));
		// The plain getter returns the first occurrence.
		assertEquals("first]", lib.getNepField(received, "INPUT_TEXT"));
	}
}
