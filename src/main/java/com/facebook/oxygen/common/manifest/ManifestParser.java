/*
 * Opens the apk as a zip, reads AndroidManifest.xml as a binary XML tree and walks its chunks in
 * order. The string pool is decoded into an array, and the first start element named manifest has
 * its package, split and versionCode attributes read. Names and string values are indices into
 * that pool, so the pool must come before the element. A missing entry, a wrong file type or no
 * manifest element throws ManifestParserException.
 */
package com.facebook.oxygen.common.manifest;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the manifest element of an apk's compiled AndroidManifest.xml without the package
 * manager, so it also works for split (module) apks.
 */
public final class ManifestParser {
  /**
   * Chunk types are compared against a chunk header's first short; UTF8_FLAG is the pool flag bit
   * for UTF-8 strings, and TYPE_STRING is the attribute data type whose data is a pool index.
   */
  private static final short XML_TYPE = 0x0003;
  private static final short STRING_POOL_TYPE = 0x0001;
  private static final short START_ELEMENT_TYPE = 0x0102;
  private static final int UTF8_FLAG = 1 << 8;
  private static final int TYPE_STRING = 0x03;

  private ManifestParser() {}

  public static ManifestInfo parse(File apkFile) throws IOException {
    // The zip is closed in finally only after parsing has returned, because the stream reads from
    // it.
    ZipFile zip = new ZipFile(apkFile);
    try {
      ZipEntry entry = zip.getEntry("AndroidManifest.xml");
      if (entry == null) {
        throw new ManifestParserException("No AndroidManifest.xml in " + apkFile);
      }
      DataInputStream in = new DataInputStream(new BufferedInputStream(zip.getInputStream(entry)));
      return parse(new ManifestDataReader(in));
    } finally {
      zip.close();
    }
  }

  private static ManifestInfo parse(ManifestDataReader reader) throws IOException {
    ManifestRecordHeader header = new ManifestRecordHeader();
    // The file starts with the chunk header of the whole tree: type as the first short, header
    // size as the second, total size as the int.
    reader.clearLimit();
    readHeader(reader, header);
    if (header.getFirstShort() != XML_TYPE) {
      throw new ManifestParserException("Not a compiled xml file: type " + header.getFirstShort());
    }
    // Eight header bytes are already read, so this skips the rest of the header. The limit becomes
    // the body size, e.g. a 4000-byte tree with an 8-byte header leaves 3992 bytes of chunks.
    reader.skip(header.getSecondShort() - 8);
    reader.setLimit(header.getIntValue() - header.getSecondShort());

    String[] strings = new String[0];
    ManifestDataReader chunk = new ManifestDataReader(reader);
    while (reader.hasRemaining()) {
      chunk.clearLimit();
      readHeader(chunk, header);
      // Bounds this chunk to its size minus the 8 header bytes just read.
      chunk.setLimit(header.getIntValue() - 8);
      if (header.getFirstShort() == STRING_POOL_TYPE) {
        strings = readStrings(chunk, header);
      } else if (header.getFirstShort() == START_ELEMENT_TYPE) {
        // Skips the rest of the element header past the 8 bytes read, reaching the namespace and
        // name indices.
        chunk.skip(header.getSecondShort() - 8);
        chunk.readInt(); // namespace
        // The name is looked up in the pool read so far; before any pool, stringAt gives null and
        // the element is skipped.
        if ("manifest".equals(stringAt(strings, chunk.readInt()))) {
          return readManifest(chunk, strings);
        }
      }
      // Every chunk that is not returned from, including elements other than manifest, is skipped
      // whole.
      chunk.skipRemaining();
    }
    throw new ManifestParserException("No manifest element found.");
  }

  private static ManifestInfo readManifest(ManifestDataReader chunk, String[] strings)
      throws IOException {
    // attributeStart counts from the namespace field; 14 bytes (namespace, name and these three
    // shorts) have been read since then, so the skip lands on the first attribute.
    int attributeStart = chunk.readShort();
    int attributeSize = chunk.readShort();
    int attributeCount = chunk.readShort();
    chunk.skip(attributeStart - 14);
    String packageName = null;
    String moduleName = null;
    String versionCode = null;
    // Each attribute is read as 20 bytes and the rest of attributeSize is skipped, so larger
    // attribute records still line up.
    for (int i = 0; i < attributeCount; i++) {
      chunk.readInt(); // namespace
      String name = stringAt(strings, chunk.readInt());
      int rawValue = chunk.readInt();
      chunk.readShort(); // value size
      chunk.readByte(); // reserved
      int dataType = chunk.readByte() & 0xff;
      int data = chunk.readInt();
      chunk.skip(attributeSize - 20);
      // A raw string index comes first. Otherwise a TYPE_STRING value is looked up in the pool and
      // any other type is printed as a decimal, e.g. data 123 gives "123".
      String value =
          rawValue >= 0
              ? stringAt(strings, rawValue)
              : dataType == TYPE_STRING ? stringAt(strings, data) : String.valueOf(data);
      // Other attributes are ignored; one that is absent stays null, e.g. moduleName for a base
      // apk.
      if ("package".equals(name)) {
        packageName = value;
      } else if ("split".equals(name)) {
        moduleName = value;
      } else if ("versionCode".equals(name)) {
        versionCode = value;
      }
    }
    return new ManifestInfo(packageName, moduleName, versionCode);
  }

  private static void readHeader(ManifestDataReader reader, ManifestRecordHeader header)
      throws IOException {
    header.set(reader.readShort(), reader.readShort(), reader.readInt());
  }

  private static String[] readStrings(ManifestDataReader chunk, ShortSource header)
      throws IOException {
    int count = chunk.readInt();
    chunk.readInt(); // style count
    boolean utf8 = (chunk.readInt() & UTF8_FLAG) != 0;
    int stringsStart = chunk.readInt();
    chunk.readInt(); // styles start
    // 28 bytes are read by now (8 of chunk header and five ints), so this skips the rest of the
    // pool header before the offset table.
    chunk.skip(header.getSecondShort() - 28);
    int[] offsets = new int[count];
    for (int i = 0; i < count; i++) {
      offsets[i] = chunk.readInt();
    }
    // stringsStart counts from the chunk start, so this skips style offsets up to the string data;
    // e.g. header 28, 3 strings and stringsStart 48 skip 8 bytes.
    chunk.skip(stringsStart - header.getSecondShort() - 4 * count);
    // The offsets count from the start of the string data, so the rest of the chunk is read into
    // the one array they index.
    byte[] data = new byte[chunk.remaining()];
    chunk.readFully(data);

    String[] strings = new String[count];
    for (int i = 0; i < count; i++) {
      strings[i] = utf8 ? utf8String(data, offsets[i]) : utf16String(data, offsets[i]);
    }
    return strings;
  }

  private static String utf8String(byte[] data, int offset) {
    // Character count, then byte count; each takes two bytes when its high bit is set.
    offset += (data[offset] & 0x80) != 0 ? 2 : 1;
    // Only the byte count sets the length, e.g. 0x81 0x2C gives (0x01 << 8) | 0x2C = 300 bytes,
    // and the string starts after it.
    int length = data[offset] & 0xff;
    if ((length & 0x80) != 0) {
      length = ((length & 0x7f) << 8) | (data[offset + 1] & 0xff);
      offset++;
    }
    return new String(data, offset + 1, length, StandardCharsets.UTF_8);
  }

  private static String utf16String(byte[] data, int offset) {
    // A little-endian count of 16-bit units; with its high bit set, the next two bytes hold the
    // low half of a longer count. E.g. 05 00 means 5 units, so 10 bytes after the count.
    int length = (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    if ((length & 0x8000) != 0) {
      length = ((length & 0x7fff) << 16)
          | (data[offset + 2] & 0xff) | ((data[offset + 3] & 0xff) << 8);
      offset += 2;
    }
    return new String(data, offset + 2, length * 2, StandardCharsets.UTF_16LE);
  }

  private static String stringAt(String[] strings, int index) {
    // Negative or out-of-range indices, and any lookup before a pool is read, give null instead of
    // throwing.
    return index >= 0 && index < strings.length ? strings[index] : null;
  }
}
