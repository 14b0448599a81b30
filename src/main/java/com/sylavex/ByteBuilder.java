package com.sylavex;

/**
 * A growing byte array: the first length bytes of data are the content.
 */
public final class ByteBuilder {
	public byte[] data;
	public int length;

	public ByteBuilder() {
		this(64);
	}

	public ByteBuilder(int capacity) {
		data = new byte[Math.max(capacity, 16)];
	}

	/** Makes room for n more bytes past length. */
	public void ensureCapacity(int n) {
		if (length + n > data.length) {
			byte[] larger = new byte[Math.max(data.length * 2, length + n)];
			System.arraycopy(data, 0, larger, 0, length);
			data = larger;
		}
	}

	public void append(int b) {
		ensureCapacity(1);
		data[length++] = (byte) b;
	}

	public void append(byte[] bytes) {
		append(bytes, 0, bytes.length);
	}

	public void append(byte[] bytes, int offset, int count) {
		ensureCapacity(count);
		System.arraycopy(bytes, offset, data, length, count);
		length += count;
	}
}
