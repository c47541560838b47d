/*
 * Reads bytes, shorts and ints for manifest parsing while counting bytes against an optional
 * limit. A root reader wraps a DataInputStream. A child reader forwards each read to its parent,
 * so a nested section is checked against its own limit and against every ancestor's limit. The
 * limit starts at 0, so setLimit or clearLimit must be called before the first read, or that read
 * fails.
 */
package com.facebook.oxygen.common.manifest;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteOrder;

class ManifestDataReader {
  private final DataInputStream source;
  private final ManifestDataReader parent;
  private int limit;
  private int consumed;

  /**
   * Byte counts added to consumed for each short or int read.
   */
  public static int shortSize = 2;
  public static int intSize = 4;

  public ManifestDataReader(DataInputStream source) {
    this.source = source;
    this.parent = null;
  }

  public ManifestDataReader(ManifestDataReader parent) {
    this.source = null;
    this.parent = parent;
  }

  public boolean hasRemaining() {
    return consumed < limit;
  }

  public int position() {
    return consumed;
  }

  public int remaining() {
    return limit - consumed;
  }

  /**
   * Also resets consumed, so position and remaining are measured from this call.
   */
  public void setLimit(int limit) {
    this.limit = limit;
    this.consumed = 0;
  }

  public void clearLimit() {
    // Any negative limit turns checking off, and MIN_VALUE is the value used for that.
    this.limit = Integer.MIN_VALUE;
    this.consumed = 0;
  }

  public byte readByte() throws IOException {
    // The count is raised and checked before reading, so an overrun throws EOFException without
    // consuming stream bytes, but consumed stays advanced.
    consumed++;
    checkLimit();
    if (source != null) {
      return source.readByte();
    }
    if (parent != null) {
      return parent.readByte();
    }
    throw missingSourceError();
  }

  public short readShort() throws IOException {
    consumed += shortSize;
    checkLimit();
    if (source != null) {
      // Only the stream-backed root converts byte order. A child returns the parent's
      // already-converted value.
      return nativeShort(source.readShort());
    }
    if (parent != null) {
      return parent.readShort();
    }
    throw missingSourceError();
  }

  public int readInt() throws IOException {
    consumed += intSize;
    checkLimit();
    if (source != null) {
      return nativeInt(source.readInt());
    }
    if (parent != null) {
      return parent.readInt();
    }
    throw missingSourceError();
  }

  public void readFully(byte[] buffer) throws IOException {
    consumed += buffer.length;
    checkLimit();
    if (source != null) {
      source.readFully(buffer);
      return;
    }
    if (parent != null) {
      parent.readFully(buffer);
      return;
    }
    throw missingSourceError();
  }

  public void skip(int length) throws IOException {
    consumed += length;
    checkLimit();
    if (source != null) {
      source.skipBytes(length);
      return;
    }
    if (parent != null) {
      parent.skip(length);
      return;
    }
    throw missingSourceError();
  }

  /**
   * Example: with limit 8 and one int already read, this skips the last 4 bytes.
   */
  public void skipRemaining() throws IOException {
    skip(remaining());
  }

  private void checkLimit() throws EOFException {
    if (limit < 0) {
      // Limit is disabled.
      return;
    }

    if (consumed > limit) {
      throw new EOFException("Invalid access: limit=" + limit + ", consumed=" + consumed);
    }
  }

  /**
   * Throws the exception itself, so the throw written at each call site is never reached.
   */
  private NullPointerException missingSourceError() {
    throw new NullPointerException("Source input stream was not setup.");
  }

  /**
   * DataInputStream reads big-endian, so on a little-endian host the bytes are reversed. Stream
   * bytes 01 00 00 00 give 0x01000000, which is reversed to 1, so values are read in host byte
   * order.
   */
  public static int nativeInt(int x) {
    boolean mustSwap = ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN);
    if (mustSwap) {
      return Integer.reverseBytes(x);
    }
    return x;
  }

  public static short nativeShort(short x) {
    boolean mustSwap = ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN);
    if (mustSwap) {
      return Short.reverseBytes(x);
    }
    return x;
  }
}
