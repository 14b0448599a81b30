package com.sylavex;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Provides methods for managing TLV structured data.
 * <p>
 * The TLV format is as follows:
 * <ul>
 * <li>Tag: one to four bytes as defined by TLV protocol.
 * <li>Length: one byte (00 to 7F) or two to four bytes (81 XX or 82 XX YY
 * or 83 XX YY ZZ) defining the length of the following value.
 * <li>Value: bytes, containing either binary or ASCII data depending on its
 * nature.
 * </ul>
 */
public final class TlvData implements Iterable<TlvElement> {

  /** Byte buffer. */
  public ByteBuilder buffer;

  /**
   * Allocates an empty tlv.
   */
  public TlvData() {
    // Starts with no bytes, so the iterator yields nothing and findElement returns null.
    buffer = new ByteBuilder();
  }

  /**
   * Allocates the tlv from a hexadecimal string. An exception is thrown when
   * the string cannot be decoded.
   *
   * @param s string format hexa
   */
  public TlvData(final String s) {

    buffer = new ByteBuilder();

    try {
      final byte[] data;
      // A null result from HexCodec.decode is turned into an exception, so a constructed object
      // always holds decoded bytes.
      if ((data = HexCodec.decode(s)) != null) {
        buffer.append(data);
      } else {
        throw new Exception("Bad TLV format");
      }
    } catch (Throwable t) {
      // sneakyThrow rethrows the original throwable unwrapped. This includes the checked "Bad TLV
      // format" exception, even though the constructor declares no throws clause.
      throw sneakyThrow(t);
    }

  }

  /**
   * Allocates the tlv with input bytes array.
   *
   * @param r byte array
   */
  public TlvData(final byte[] r) {
    buffer = new ByteBuilder();
    buffer.append(r);
  }

  /**
   * Gets a hexadecimal string representation of the TLV structure
   *
   * @return hexadecimal string representation of the TLV structure
   */
  @Override
  public final String toString() {
    // Only the first buffer.length bytes hold TLV data; the data array can be larger.
    return HexCodec.encode(buffer.data, 0, buffer.length);
  }

  /**
   * Tests whether this tlv holds no data.
   *
   * @return true if this structure is empty.
   */
  private boolean isEmpty() {
    if (buffer.length == 0) {
      return true;
    }
    return false;
  }

  /**
   * Add a long value into this tlv structure.
   *
   * @param tag   tag of the long data
   * @param value long value
   * @return 1 when success, -1 otherwise.
   */
  private int appendLong(final String tag, final long value) {
    int mark = buffer.length;
    try {
      // The decimal digits are stored as hex digit pairs. For example, 123 becomes "0123" and then
      // the two bytes 01 23; parseLongText reads them back the same way.
      String valueHex = Long.toString(value).replace(" ", "");
      if (valueHex.length() % 2 == 0) {
        return appendTlv(tag, valueHex);
      } else {
        return appendTlv(tag, "0" + valueHex);
      }
    } catch (Exception ex) {
      buffer.length = mark;
      ex.printStackTrace();
      return -1;
    }
  }

  /**
   * Add a long value into this tlv structure, with tag in form
   * of int value.
   *
   * @param tag   tag of the long data
   * @param value long value
   * @return 1 when success, -1 otherwise.
   */
  public final int addLong(int tag, final long value) {
    // Integer.toHexString drops leading zeros. 0x9F02 gives "9f02", but 0x5 or 0 give an odd digit
    // count and appendTlv returns -1.
    return appendLong(Integer.toHexString(tag).replace(" ", ""), value);
  }

  /**
   * Appends a boolean value for tag.
   *
   * @param tag   tag of the boolean data
   * @param value boolean value
   * @return 1 when success, -1 otherwise.
   */
  private int appendBoolean(final String tag, final Boolean value) {
    if (value == null) {
      return -1;
    }
    try {
      // Writes 01 for true and 00 for false, the only two bytes decodeBoolean accepts.
      if (value != false) {
        return appendTlv(tag, "01");
      } else {
        return appendTlv(tag, "00");
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      return -1;
    }

  }

  /**
   * Appends a boolean value for tag.
   *
   * @param tag   tag of the boolean data
   * @param value boolean value
   * @return 1 when success, -1 otherwise.
   */
  public final int addBoolean(int tag, final Boolean value) {
    return appendBoolean(Integer.toHexString(tag).replace(" ", ""), value);
  }

  /**
   * Appends a string for tag that contain the hexadecimal value.
   *
   * @param tag   hexadecimal tag of the data
   * @param value hexadecimal string value
   * @return 1 when success, -1 otherwise.
   */
  private int appendTlv(final String tag, final String value) {
    // These checks run before the tag is written, so an odd-length value or tag leaves the buffer
    // unchanged.
    if (value == null || value.length() % 2 == 1) {
      return -1;
    }
    if (tag == null || tag.length() % 2 == 1) {
      return -1;
    }
    // encode tag
    buffer.append(HexCodec.decode(tag));
    // encode length
    int length;
    // The length counts bytes, which is half the hex digits. For example, 127 gives 7F, 200 gives
    // 81 C8 and 300 gives 82 01 2C.
    if ((length = value.length() / 2) < 128) {
      buffer.append((byte) length);
    } else if (length < 256) {
      buffer.append((byte) (0x81));
      buffer.append((byte) length);
    } else if (length < 65536) {
      buffer.append((byte) (0x82));
      buffer.append((byte) (length >> 8));
      buffer.append((byte) length);
    } else if (length < 16777216) {
      buffer.append((byte) (0x83));
      buffer.append((byte) (length >> 16));
      buffer.append((byte) (length >> 8));
      buffer.append((byte) length);
    } else {
      return -1;
    }
    // encode value
    buffer.append(HexCodec.decode(value));
    return 1;
  }

  /**
   * Adds an object with the given tag and value in its string hexadecimal
   * representation
   *
   * @param tag   tag of the object
   * @param value hexadecimal string value
   * @return 1 success, -1 otherwise
   */
  public final int addHex(int tag, final String value) {
    return appendTlv(Integer.toHexString(tag).replace(" ", ""), value);
  }

  /**
   * Adds an object which value is an ASCII string.
   *
   * @param tag   tag of the object
   * @param value string value
   * @return 1 success, -1 otherwise
   */
  private int appendAscii(final String tag, final String value) {
    if (value == null) {
      return -1;
    }
    if (tag == null || tag.length() % 2 == 1) {
      return -1;
    }
    // encode tag
    buffer.append(HexCodec.decode(tag));
    // encode length
    int length;
    // Here the length counts characters, since each character becomes one byte.
    if ((length = value.length()) < 128) {
      buffer.append((byte) length);
    } else if (length < 256) {
      buffer.append((byte) (0x81));
      buffer.append((byte) length);
    } else if (length < 65536) {
      buffer.append((byte) (0x82));
      buffer.append((byte) (length >> 8));
      buffer.append((byte) length);
    } else if (length < 16777216) {
      buffer.append((byte) (0x83));
      buffer.append((byte) (length >> 16));
      buffer.append((byte) (length >> 8));
      buffer.append((byte) length);
    } else {
      return -1;
    }
    // encode value, one byte per character
    int valueLength = value.length();
    // Room is reserved first because the loop writes straight into data past buffer.length.
    buffer.ensureCapacity(valueLength);
    for (int i = 0; i < valueLength; i++) {
      // The cast keeps only the low 8 bits of each char, so characters above U+00FF do not
      // round-trip.
      buffer.data[buffer.length + i] = (byte) value.charAt(i);
    }
    // The length is advanced only after every byte is in place.
    buffer.length += valueLength;
    return 1;
  }

  /**
   * Adds an object which value is an ASCII string.
   *
   * @param tag   tag of the object
   * @param value string value
   * @return 1 success, -1 otherwise
   */
  public final int addAscii(int tag, final String value) {
    // Same encoding as appendAscii, written inline.
    String hexTag = Integer.toHexString(tag).replace(" ", "");
    if (value == null) {
      return -1;
    }
    if (hexTag == null || hexTag.length() % 2 == 1) {
      return -1;
    }
    // encode tag
    buffer.append(HexCodec.decode(hexTag));
    // encode length
    int length;
    if ((length = value.length()) < 128) {
      buffer.append((byte) length);
    } else if (length < 256) {
      buffer.append((byte) (0x81));
      buffer.append((byte) length);
    } else if (length < 65536) {
      buffer.append((byte) (0x82));
      buffer.append((byte) (length >> 8));
      buffer.append((byte) length);
    } else if (length < 16777216) {
      buffer.append((byte) (0x83));
      buffer.append((byte) (length >> 16));
      buffer.append((byte) (length >> 8));
      buffer.append((byte) length);
    } else {
      return -1;
    }
    // encode value, one byte per character
    int valueLength = value.length();
    buffer.ensureCapacity(valueLength);
    for (int i = 0; i < valueLength; i++) {
      buffer.data[buffer.length + i] = (byte) value.charAt(i);
    }
    buffer.length += valueLength;
    return 1;
  }

  /**
   * Adds the given TLV data in the object
   *
   * <p>The object is added whatever its tag already exists or not, thus allowing
   * multiple occurrences of a same tag.
   *
   * @param container TLV object to insert
   * @return 1 success, -1 on error
   */
  public final int addElement(TlvElement container) {
    // Checked before the tag is written, so a null value leaves the buffer unchanged.
    if (container.value == null) {
      return -1;
    }
    // encode tag
    String hexTag = Integer.toHexString(container.tag).replace(" ", "");
    if (hexTag.length() % 2 != 0) {
      return -1;
    }
    buffer.append(HexCodec.decode(hexTag));
    // encode length
    int length;
    // The length comes from the value array; container.length is not read.
    if ((length = container.value.length) < 128) {
      buffer.append((byte) length);
    } else if (length < 256) {
      buffer.append((byte) (0x81));
      buffer.append((byte) length);
    } else if (length < 65536) {
      buffer.append((byte) (0x82));
      buffer.append((byte) (length >> 8));
      buffer.append((byte) length);
    } else if (length < 16777216) {
      buffer.append((byte) (0x83));
      buffer.append((byte) (length >> 16));
      buffer.append((byte) (length >> 8));
      buffer.append((byte) length);
    } else {
      return -1;
    }
    // encode value
    buffer.append(container.value);
    return 1;
  }

  /**
   * Adds the given TLV data in this container, its hexadecimal representation
   * being stored as an ASCII string.
   *
   * <p>The object is added whatever its tag already exists or not, thus allowing
   * multiple occurrences of a same tag.
   *
   * @param tag       tag of the object
   * @param container TLV object to insert
   * @return 1 success, -1 on error
   */
  private int appendContainer(int tag, final TlvData container) {
    // The container is stored as hex text, so three nested bytes become a six-byte value.
    return addAscii(tag, container.toString());
  }

  /**
   * Tries to find a TLV object corresponding to the given tag.
   *
   * @param tag tag of the object to search for
   * @return the object found in the TLV structure, or null if not found
   */
  public final TlvElement findElement(int tag) {
    int position, newTag, length, i, size;
    newTag = -1;
    for (position = 0, size = buffer.length; position < size; ) {
      // A first byte with all five low bits set means more tag bytes follow. Each further byte
      // with bit 0x80 set means one more, up to four bytes. For example, DF E2 82 56 gives
      // 0xDFE28256, which is negative as an int, and 9F 02 gives 0x9F02.
      newTag = buffer.data[position++] & 0x000000FF;
      // Tag on 1 byte ?
      if ((newTag & 0x0000001F) == 0x0000001F) {
        newTag <<= 8;
        newTag += buffer.data[position++] & 0x000000FF;
        // Tag on 2 bytes ?
        if ((newTag & 0x00000080) == 0x00000080) {
          newTag <<= 8;
          newTag += buffer.data[position++] & 0x000000FF;
          // Tag on 3 bytes ?
          if ((newTag & 0x00000080) == 0x00000080) {
            newTag <<= 8;
            newTag += buffer.data[position++] & 0x000000FF;
            // Tag on 4 bytes ?
            if ((newTag & 0x00000080) == 0x00000080) {
              // A fourth tag byte that still has bit 0x80 set would need a fifth byte, which is
              // not supported.
              throw new NoSuchElementException("Bad format");
            }
          }
        }
      }
      // Length on 1 byte ?
      length = buffer.data[position++] & 0x000000FF;
      // Above 127, the low seven bits give the count of big-endian length bytes that follow. For
      // example, 82 01 2C gives 300.
      if (length > 127) {
        int lengthSize = length & 0x0000007F;
        length = 0;
        for (i = 0; i < lengthSize; ++i) {
          length |= ((buffer.data[position++]) & 0x000000FF) << (8 * (lengthSize - (i + 1)));
        }
      }
      // A negative length comes from a four-byte length with the top bit set. The second test
      // rejects a value that runs past the end of the buffer.
      if (length < 0 || length > size - position) {
        throw new NoSuchElementException("Bad format");
      }
      // Only the first match is returned, with its value copied into a new array.
      if (tag == newTag) {
        TlvElement container = new TlvElement();
        container.tag = tag;
        container.length = length;
        container.value = new byte[container.length];
        // set value
        System.arraycopy(buffer.data, position, container.value, 0, container.length);
        return container;
      }
      position = position + length;
    }
    return null;
  }

  /**
   * Replaces the element corresponding to the given tag with a new element. If
   * value is null, the existing object -if any- is removed from the TLV
   * structure. If no object is found with given tag, the object is inserted
   * with the new element.
   *
   * <p>The source string must be an even-length string. Only the first occurrence
   * of the tag is replaced.
   *
   * @param tag   tag of the object to set
   * @param value hexadecimal string value
   * @return 1 success, -1 on error
   */
  private int replaceAscii(int tag, String value) {
    int position, newTag, length, i, size;
    newTag = -1;
    for (position = 0, size = buffer.length; position < size; ) {
      // start marks the first tag byte, so removal drops the tag, the length and the value
      // together.
      int start = position;
      newTag = buffer.data[position++] & 0x000000FF;
      if ((newTag & 0x0000001F) == 0x0000001F) {
        newTag <<= 8;
        newTag += buffer.data[position++] & 0x000000FF;
        // Tag on 2 bytes ?
        if ((newTag & 0x00000080) == 0x00000080) {
          newTag <<= 8;
          newTag += buffer.data[position++] & 0x000000FF;
          // Tag on 3 bytes ?
          if ((newTag & 0x00000080) == 0x00000080) {
            newTag <<= 8;
            newTag += buffer.data[position++] & 0x000000FF;
            // Tag on 4 bytes ?
            if ((newTag & 0x00000080) == 0x00000080) {
              throw new NoSuchElementException("Bad format");
            }
          }
        }
      }
      // Length on 1 byte ?
      length = buffer.data[position++] & 0x000000FF;
      if (length > 127) {
        int lengthSize = length & 0x0000007F;
        length = 0;
        for (i = 0; i < lengthSize; ++i) {
          length |= ((buffer.data[position++]) & 0x000000FF) << (8 * (lengthSize - (i + 1)));
        }
      }
      if (length < 0 || length > size - position) {
        throw new NoSuchElementException("Bad format");
      }
      if (tag == newTag) {
        ByteBuilder intBuffer = buffer;

        // The buffer is rebuilt without the matched element; the bytes before and after it are
        // kept in order.
        buffer = new ByteBuilder();

        buffer.append(intBuffer.data, 0, start);
        buffer.append(intBuffer.data, position + length, intBuffer.length - (position + length));

        // A null value only removes the element.
        if (value == null) {
          return 1;
        }
        // The replacement goes to the end, so the element moves after all the others.
        return addElement(new TlvElement(tag, value.length() / 2, HexCodec.decode(value)));

      }
      position = position + length;
    }
    if (value == null) {
      return 1;
    }
    return addElement(new TlvElement(tag, value.length() / 2, HexCodec.decode(value)));
  }

  /**
   * Replaces the first element with tag 0xDFE28256 by the given long value, or
   * appends it when no such element exists. The tag argument is not used.
   *
   * @param tag   unused
   * @param value long value
   * @return 1 success, -1 on error
   */
  public final int replaceLong(int tag, long value) {
    int position, newTag, length, i, size;
    newTag = -1;
    for (position = 0, size = buffer.length; position < size; ) {
      int start = position;
      newTag = buffer.data[position++] & 0x000000FF;
      if ((newTag & 0x0000001F) == 0x0000001F) {
        newTag <<= 8;
        newTag += buffer.data[position++] & 0x000000FF;
        // Tag on 2 bytes ?
        if ((newTag & 0x00000080) == 0x00000080) {
          newTag <<= 8;
          newTag += buffer.data[position++] & 0x000000FF;
          // Tag on 3 bytes ?
          if ((newTag & 0x00000080) == 0x00000080) {
            newTag <<= 8;
            newTag += buffer.data[position++] & 0x000000FF;
            // Tag on 4 bytes ?
            if ((newTag & 0x00000080) == 0x00000080) {
              throw new NoSuchElementException("Bad format");
            }
          }
        }
      }
      // Length on 1 byte ?
      length = buffer.data[position++] & 0x000000FF;
      if (length > 127) {
        int lengthSize = length & 0x0000007F;
        length = 0;
        for (i = 0; i < lengthSize; ++i) {
          length |= ((buffer.data[position++]) & 0x000000FF) << (8 * (lengthSize - (i + 1)));
        }
      }
      if (length < 0 || length > size - position) {
        throw new NoSuchElementException("Bad format");
      }
      // Matches the four-byte tag DF E2 82 56 whatever the tag argument holds.
      if (0xDFE28256 == newTag) {
        ByteBuilder intBuffer = buffer;

        buffer = new ByteBuilder();

        buffer.append(intBuffer.data, 0, start);
        buffer.append(intBuffer.data, position + length, intBuffer.length - (position + length));

        // Integer.toHexString of this negative int gives the eight digits "dfe28256", so the tag
        // is written as four bytes.
        return addLong(0xDFE28256, value);

      }
      position = position + length;
    }
    return addLong(0xDFE28256, value);
  }

  /**
   * Gets a iterator object which iterates through the object.
   *
   * @return iterator for the object.
   */
  @Override
  public final Iterator<TlvElement> iterator() {
    // Each call returns a fresh iterator starting at the first element.
    return new TlvIterator<TlvElement>(this);
  }

  /**
   * Adds the given TLV data in this container, its hexadecimal representation
   * being used as the value.
   *
   * @param tag       tag of the object
   * @param container TLV object to insert
   * @return 1 success, -1 on error
   */
  public final int addContainer(int tag, final TlvData container) {
    return addHex(tag, container.toString());
  }

  /**
   * Decodes a big-endian unsigned integer value of one to four bytes.
   *
   * @param a byte array containing an unsigned integer
   * @return integer value, or -1 for any other length
   */
  public static int decodeInt(final byte[] a) {
    switch (a.length) {
      case 1:
        return ((a[0]) & 0x000000FF);
      case 2:
        return (((a[0]) & 0x000000FF) << 8) + ((a[1]) & 0x000000FF);
      case 3:
        return (((a[0]) & 0x000000FF) << 16) + (((a[1]) & 0x000000FF) << 8) + ((a[2]) & 0x000000FF);
      case 4:
        // Because of the top bit, a four-byte value from 80 00 00 00 upward comes out negative.
        return (((a[0]) & 0x000000FF) << 24) + (((a[1]) & 0x000000FF) << 16) + (((a[2]) & 0x000000FF) << 8)
                + ((a[3]) & 0x000000FF);
    }
    // Any other length, including an empty array, gives -1. FF FF FF FF also decodes to -1.
    return -1;
  }

  /**
   * Decodes a big-endian unsigned long value of one to eight bytes.
   *
   * @param a byte array containing an unsigned integer
   * @return long value, or 0 for any other length
   */
  public static long decodeLong(final byte[] a) {
    switch (a.length) {
      case 1:
        return ((a[0]) & 0x000000FF);
      case 2:
        return (((a[0]) & 0x000000FF) << 8) + ((a[1]) & 0x000000FF);
      case 3:
        return (((a[0]) & 0x000000FF) << 16) + (((a[1]) & 0x000000FF) << 8) + ((a[2]) & 0x000000FF);
      case 4:
        // The top byte is widened to long before the shift, so 80 00 00 00 gives 2147483648 rather
        // than a negative int.
        return ((long) ((a[0]) & 0x000000FF) << 24) + (((a[1]) & 0x000000FF) << 16)
                + (((a[2]) & 0x000000FF) << 8) + ((a[3]) & 0x000000FF);
      case 5:
        return ((long) ((a[0]) & 0x000000FF) << 32) + ((long) ((a[1]) & 0x000000FF) << 24)
                + (((a[2]) & 0x000000FF) << 16) + (((a[3]) & 0x000000FF) << 8) + ((a[4]) & 0x000000FF);
      case 6:
        return ((long) ((a[0]) & 0x000000FF) << 40) + ((long) ((a[1]) & 0x000000FF) << 32)
                + ((long) ((a[2]) & 0x000000FF) << 24) + (((a[3]) & 0x000000FF) << 16)
                + (((a[4]) & 0x000000FF) << 8) + ((a[5]) & 0x000000FF);
      case 7:
        return ((long) ((a[0]) & 0x000000FF) << 48) + ((long) ((a[1]) & 0x000000FF) << 40)
                + ((long) ((a[2]) & 0x000000FF) << 32) + ((long) ((a[3]) & 0x000000FF) << 24)
                + (((a[4]) & 0x000000FF) << 16) + (((a[5]) & 0x000000FF) << 8) + ((a[6]) & 0x000000FF);
      case 8:
        return ((long) ((a[0]) & 0x000000FF) << 56) + ((long) ((a[1]) & 0x000000FF) << 48)
                + ((long) ((a[2]) & 0x000000FF) << 40) + ((long) ((a[3]) & 0x000000FF) << 32)
                + ((long) ((a[4]) & 0x000000FF) << 24) + (((a[5]) & 0x000000FF) << 16)
                + (((a[6]) & 0x000000FF) << 8) + ((a[7]) & 0x000000FF);
    }
    // Any other length, including an empty array, gives 0.
    return 0;
  }

  /**
   * Decodes an integer value by parsing the string that HexCodec.encode
   * produces for the given bytes.
   *
   * @param a byte array to decode
   * @return integer value, or -1 on error
   */
  public static int parseIntText(final byte[] a) {
    try {
      // The hex text is parsed as decimal, so 01 23 gives 123, the reverse of appendLong. Bytes
      // whose text has a digit from A to F fail and return -1.
      return Integer.parseInt(HexCodec.encode(a));
    } catch (Exception ex) {
      ex.printStackTrace();
      return -1;
    }
  }

  /**
   * Decodes a long value by parsing the string that HexCodec.encode
   * produces for the given bytes.
   *
   * @param a byte array to decode
   * @return long value, or -1 on error
   */
  public static long parseLongText(final byte[] a) {
    try {
      return Long.parseLong(HexCodec.encode(a));
    } catch (Exception ex) {
      ex.printStackTrace();
      return -1;
    }
  }

  /**
   * Decodes a boolean value object. The source byte array corresponds to the TLV
   * bytes representation of a boolean value.
   *
   * @param a byte array containing a TLV representation of a boolean: [00] false
   *          [01] true
   * @return boolean value
   */
  public static boolean decodeBoolean(final byte[] a) throws Exception {
    if (a == null) {
      throw new Exception("value == null");
    }
    // Exactly one byte, 00 or 01, is accepted; every other value throws.
    if (a.length != 1) {
      throw new Exception("value.length != 1");
    }
    if (a[0] == 0x00) {
      return false;
    }
    if (a[0] == 0x01) {
      return true;
    } else {
      throw new Exception("value neither 0 nor 1");
    }
  }

  /**
   * Rethrows the given throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased and T is inferred as unchecked at the call site, so checked exceptions
    // pass through. The return type only lets callers write "throw sneakyThrow(t)".
    throw (T) thrown;
  }

}
