/*
 * verify opens the file once and finds the end record with findEocd. It takes the directory counts
 * from that record or, when they are saturated and a Zip64 locator sits right before it, from the
 * Zip64 record. It then checks that the directory ends where expected and walks it with
 * checkEntries. Every read goes through read, which seeks and decodes little-endian. The listener
 * hears which path was taken, and the kill switch is consulted only after a Zip64 locator is
 * found.
 */
package com.facebook.oxygen.common.verification;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Checks the structure of a downloaded zip (apk) before it is opened: the central directory must
 * end where the end record starts, its entry count must match, and no entry name may appear twice
 * or lead out of the extraction folder. A malformed file gives an IOException, a crafted one a
 * SecurityException. Zip64 archives are read unless the kill switch turns that support off.
 */
public class ZipVerifier {
  private static final int EOCD_SIGNATURE = 0x06054b50;
  /**
   * Fixed part of the end record; a comment of up to 0xffff bytes may follow it.
   */
  private static final int EOCD_SIZE = 22;
  private static final int ZIP64_LOCATOR_SIGNATURE = 0x07064b50;
  private static final int ZIP64_EOCD_SIGNATURE = 0x06064b50;
  private static final int CENTRAL_HEADER_SIGNATURE = 0x02014b50;

  /** Settings of the checks. */
  public interface Config {
    boolean isKillSwitchEnabled();

    CompatListener getCompatListener();
  }

  /** Told which of the less common paths a verification took. */
  public interface CompatListener {
    void onNoEocd();

    void onZip64EocdFound();

    void onMaybeZip64();

    void onNotZip64();

    void onKillSwitchEnabled();

    void onKillSwitchFetchFailed();
  }

  private final Config config;

  public ZipVerifier(Config config) {
    this.config = config;
  }

  public void verify(File file) throws IOException {
    CompatListener listener = config.getCompatListener();
    try (RandomAccessFile zip = new RandomAccessFile(file, "r")) {
      long eocd = findEocd(zip);
      if (eocd < 0) {
        listener.onNoEocd();
        throw new IOException("No end of central directory in " + file.getName());
      }
      ByteBuffer record = read(zip, eocd, EOCD_SIZE);
      // Offsets 10, 12 and 16 of the end record hold the total entry count, the directory size and
      // its start. Masking reads them unsigned, so a count of 0xffff stays 65535 rather than -1.
      long entries = record.getShort(10) & 0xffff;
      long cdSize = record.getInt(12) & 0xffffffffL;
      long cdOffset = record.getInt(16) & 0xffffffffL;
      // Without Zip64 the directory must end exactly where the end record begins.
      long cdEnd = eocd;

      // An all-ones field means the real value is in the Zip64 record, and its locator, when
      // present, is the 20 bytes just before the end record.
      if (entries == 0xffff || cdSize == 0xffffffffL || cdOffset == 0xffffffffL) {
        if (eocd >= 20 && read(zip, eocd - 20, 4).getInt(0) == ZIP64_LOCATOR_SIGNATURE) {
          listener.onZip64EocdFound();
          if (isKillSwitchEnabled(listener)) {
            throw new SecurityException("Zip64 archives are not accepted");
          }
          // Offset 8 of the locator gives the position of the Zip64 end record, which then takes
          // the place of eocd as the directory's end.
          cdEnd = read(zip, eocd - 20, 20).getLong(8);
          ByteBuffer zip64 = read(zip, cdEnd, 56);
          if (zip64.getInt(0) != ZIP64_EOCD_SIGNATURE) {
            throw new IOException("Bad Zip64 end of central directory");
          }
          // Offsets 32, 40 and 48 of the Zip64 record hold the 64-bit entry count, size and start.
          entries = zip64.getLong(32);
          cdSize = zip64.getLong(40);
          cdOffset = zip64.getLong(48);
        } else {
          // Saturated fields but no locator: the 32-bit values are kept and checked as they are.
          listener.onMaybeZip64();
        }
      } else {
        listener.onNotZip64();
      }

      // For example, a directory starting at 1000 with size 200 needs its end at 1200.
      if (cdOffset + cdSize != cdEnd) {
        throw new SecurityException("Central directory does not end at the end record");
      }
      checkEntries(zip, cdOffset, cdEnd, entries);
    }
  }

  /**
   * A config that throws counts as switched off, so Zip64 archives are then still read.
   */
  private boolean isKillSwitchEnabled(CompatListener listener) {
    try {
      if (config.isKillSwitchEnabled()) {
        listener.onKillSwitchEnabled();
        return true;
      }
    } catch (RuntimeException e) {
      listener.onKillSwitchFetchFailed();
    }
    return false;
  }

  private static void checkEntries(RandomAccessFile zip, long offset, long end, long expected)
      throws IOException {
    Set<String> names = new HashSet<>();
    long count = 0;
    // Walks headers from the directory start up to the end offset; a header that runs past the
    // file ends in an EOFException from read.
    while (offset < end) {
      ByteBuffer header = read(zip, offset, 46);
      if (header.getInt(0) != CENTRAL_HEADER_SIGNATURE) {
        throw new IOException("Bad central directory entry at " + offset);
      }
      int nameLength = header.getShort(28) & 0xffff;
      int extraLength = header.getShort(30) & 0xffff;
      int commentLength = header.getShort(32) & 0xffff;
      byte[] nameBytes = new byte[nameLength];
      read(zip, offset + 46, nameLength).get(nameBytes);
      String name = new String(nameBytes, StandardCharsets.UTF_8);
      // Rejects absolute names, backslashes and any .. segment. Wrapping the name in slashes
      // catches the segment at the start or end too: ".." becomes "/../", while "a..b" passes.
      if (name.startsWith("/") || name.contains("\\") || ("/" + name + "/").contains("/../")) {
        throw new SecurityException("Entry leaves the archive: " + name);
      }
      if (!names.add(name)) {
        throw new SecurityException("Duplicate entry: " + name);
      }
      count++;
      // Each header is 46 fixed bytes plus its three variable parts; a name of 10, extra of 4 and
      // comment of 0 put the next header 60 bytes on.
      offset += 46 + nameLength + extraLength + commentLength;
    }
    // A walked count that differs from the recorded total means the record and the directory
    // disagree.
    if (count != expected) {
      throw new SecurityException("Central directory holds " + count + " entries, not " + expected);
    }
  }

  /** The end record is the last one whose comment reaches exactly to the end of the file. */
  private static long findEocd(RandomAccessFile zip) throws IOException {
    long length = zip.length();
    if (length < EOCD_SIZE) {
      return -1;
    }
    // The window covers the longest possible comment. A 100-byte file with no comment reads all
    // 100 bytes and finds the record at 78, since 78 + 22 + 0 = 100.
    int tail = (int) Math.min(length, EOCD_SIZE + 0xffff);
    ByteBuffer buffer = read(zip, length - tail, tail);
    // Scanning backward from the latest possible start returns the last match. Requiring the
    // comment to reach the end rejects a signature that only occurs inside the data.
    for (int i = tail - EOCD_SIZE; i >= 0; i--) {
      if (buffer.getInt(i) == EOCD_SIGNATURE
          && i + EOCD_SIZE + (buffer.getShort(i + 20) & 0xffff) == tail) {
        return length - tail + i;
      }
    }
    return -1;
  }

  /**
   * readFully throws EOFException when fewer than size bytes remain, so a position or length past
   * the file fails as an IOException.
   */
  private static ByteBuffer read(RandomAccessFile zip, long position, int size) throws IOException {
    byte[] bytes = new byte[size];
    zip.seek(position);
    zip.readFully(bytes);
    return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
  }
}
