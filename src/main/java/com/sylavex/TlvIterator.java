package com.sylavex;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Provides methods for iterate TLV structured data.
 */
final class TlvIterator<T> implements Iterator<T> {
  /**
   * TLV object.
   */
  private TlvData container;
  /**
   * TLV parsing position.
   */
  private int position;

  /**
   * Maps a container to this iterator.
   *
   * @param container TLV object to iterate
   */
  TlvIterator(final TlvData container) {
    this.container = container;
    this.position = 0;
  }

  /**
   * Test if this structure contains another object to iterate. Next call to the
   * {@link #next} method must return a valid container.
   *
   * @return true if this structure contains at least one more object.
   */
  @Override
  public final boolean hasNext() {
    // Only the position is compared, so a truncated trailing element still reports true and then
    // next throws.
    if (this.position < this.container.buffer.length) {
      return true;
    }
    return false;
  }

  /**
   * Gets next object stored into the stream.
   *
   * <p>Note: hasNext() method must be called to know if at least one more
   * container is available
   *
   * @return the TLV object found into a TLV stream
   */
  @Override
  public final T next() {
    TlvElement container;
    int lengthSize, i;

    // Reaching the end throws instead of returning null.
    if (this.position >= this.container.buffer.length) {
      throw new NoSuchElementException();
    }
    container = new TlvElement();

    // tag on up to four bytes
    container.tag = this.container.buffer.data[this.position] & 0x000000FF;
    ++this.position;
    if ((container.tag & 0x0000001F) == 0x0000001F) {
      container.tag <<= 8;
      container.tag += byteAt(this.position);
      ++this.position;
      if ((container.tag & 0x00000080) == 0x00000080) {
        container.tag <<= 8;
        container.tag += byteAt(this.position);
        ++this.position;
        if ((container.tag & 0x00000080) == 0x00000080) {
          container.tag <<= 8;
          container.tag += byteAt(this.position);
          ++this.position;
          if ((container.tag & 0x00000080) == 0x00000080) {
            throw new NoSuchElementException("Bad format");
          }
        }
      }
    }

    container.length = byteAt(this.position++);
    if (container.length > 127) {
      lengthSize = container.length & 0x0000007F;
      container.length = 0;
      for (i = 0; i < lengthSize; ++i) {
        // Length bytes are combined big-endian. For example, 81 C8 gives 200.
        container.length |= byteAt(this.position++) << (8 * (lengthSize - (i + 1)));
      }
    }

    // A bad length throws before position moves past the value.
    if (container.length < 0 || container.length > this.container.buffer.length - this.position) {
      throw new NoSuchElementException("Bad format");
    }
    container.value = new byte[container.length];
    System.arraycopy(this.container.buffer.data, this.position, container.value, 0, container.length);
    // The buffer is read again from the container on each call, so positions hold only while the
    // container is not modified.
    this.position += container.length;

    // The cast is unchecked; it relies on TlvData.iterator creating this class with TlvElement.
    return (T) container;
  }

  /**
   * Removal is not supported.
   */
  @Override
  public final void remove() {
    throw new UnsupportedOperationException();
  }

  /**
   * Reads one unsigned byte within the logical buffer length.
   *
   * @param index position of the byte
   * @return the byte value
   */
  private int byteAt(final int index) {
    if (index >= this.container.buffer.length) {
      throw new NoSuchElementException("Bad format");
    }
    return this.container.buffer.data[index] & 0x000000FF;
  }

}
