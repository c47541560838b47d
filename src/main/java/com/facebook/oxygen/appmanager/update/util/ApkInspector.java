package com.facebook.oxygen.appmanager.update.util;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.google.common.base.MoreObjects;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Inspector for apks. */
public class ApkInspector {
  /**
   * Creates a new instance of {@link ApkInspector}.
   */
  public static final ApkInspector create(InjectionContext injectionContext, Object unused) {
    return new ApkInspector();
  }

  private static final Class<?> logTag = ApkInspector.class;

  /**
   * A list of entry names in the apk we should attempt to inspect.
   */
  public static final String[] APK_ENTRY_NAMES = {
      "META-INF/MANIFEST.MF",
      "META-INF/CERT.RSA",
      "META-INF/CERT.SF",
      "AndroidManifest.xml",
      "classes.dex",
  };

  /** DI ctor. */
  public ApkInspector() {
  }

  /**
   * Returns additional information about the specified {@link File} that can be used to debug
   * parsing errors caused by a truncated or malformed file.
   *
   * @param file      file to describe
   * @return          description of the file contents
   */
  public String describeApk(File file) {
    StringBuilder desc = new StringBuilder();
    // The description always starts with this prefix, even when the file exists and every entry
    // can be read.
    desc.append("Malformed apk. Failed to parse. Apk file (");
    // Any Throwable is logged and appended to the text, so callers get whatever was gathered up to
    // that point plus the exception text instead of an exception.
    try {
      // Describe what we know about the file: its name, crc, and size
      desc.append(file.getName()).append(") ");
      if (!file.exists()) {
        // A missing file returns early, without a CRC, size or entry list.
        return desc.append("does not exist!").toString();
      }
      desc.append("exists. ");
      // The CRC reads the whole file, so describing a large apk costs one full read before the zip
      // is opened.
      long crcValue = computeCrc(file);
      desc.append("Apk CRC: ").append(crcValue);
      desc.append(", Apk size: ").append(file.length()).append(" bytes.");

      // Describe what we can about the internal entries (names, crc, and size).
      for (ZipEntryInfo zipEntryInfo : listEntries(file)) {
        desc.append(" ").append(zipEntryInfo);
      }
    } catch (Throwable t) {
      DebugLogger.debug(logTag, "Unable to retrieve apk file entries for debugging", t);
      desc.append("... exception thrown: ").append(t.toString());
    }
    return desc.toString();
  }

  /**
   * Computes the crc32 value of the specified {@link File}.
   *
   * @param file    file to crc
   * @return        the crc32 value
   * @throws IOException
   */
  private long computeCrc(File file) throws IOException {
    CRC32 crc32 = new CRC32();
    // Reads in chunks of 16 × 1024 = 16384 bytes.
    byte[] buffer = new byte[16 * 1024];
    InputStream inputStream = null;
    try {
      inputStream = new FileInputStream(file);
      int length;
      // read returns -1 only at end of stream. Only the first length bytes of the buffer are
      // valid, so only those are fed to the CRC.
      while ((length = inputStream.read(buffer)) != -1) {
        crc32.update(buffer, 0, length);
      }
    } finally {
      // The stream is closed even if a read fails. An IOException from close propagates from here.
      if (inputStream != null) {
        inputStream.close();
      }
    }
    return crc32.getValue();
  }

  /**
   * Returns information about the well-known entries in the specified {@link File}, followed by
   * every {@code classesN.dex} entry from {@code classes2.dex} up to the first missing one.
   *
   * @param file      apk file to inspect
   * @return          list of entry information
   * @throws IOException if there is a problem parsing the apk file
   */
  private List<ZipEntryInfo> listEntries(File file) throws IOException {
    final List<ZipEntryInfo> entryInfoList = new ArrayList<>();
    ZipFile zipFile = new ZipFile(file);
    try {
    // Every fixed name yields exactly one entry, in array order, with exists=false when it is
    // absent. The list therefore always starts with these five.
    for (String entryName : APK_ENTRY_NAMES) {
      ZipEntry entry = zipFile.getEntry(entryName);
      if (entry == null) {
        entryInfoList.add(new ZipEntryInfo(entryName));
      } else {
        // ZipEntry reports -1 for a size or CRC it does not know, and those values are recorded
        // as-is.
        long compressedSize = entry.getCompressedSize();
        long uncompressedSize = entry.getSize();
        long crc = entry.getCrc();
        entryInfoList.add(new ZipEntryInfo(entryName, compressedSize, uncompressedSize, crc));
      }
    }
    // Loop through all dex files we can find from classes2.dex to classesN.dex .
    for (int i = 2; ; ++i) {
      String entryName = "classes" + i + ".dex";
      ZipEntry entry = zipFile.getEntry(entryName);
      if (entry == null) {
        break;
      }
      long compressedSize = entry.getCompressedSize();
      long uncompressedSize = entry.getSize();
      long crc = entry.getCrc();
      entryInfoList.add(new ZipEntryInfo(entryName, compressedSize, uncompressedSize, crc));
    }
    } finally {
      zipFile.close();
    }
    return entryInfoList;
  }

  /** Basic information about a zip entry. */
  public static class ZipEntryInfo {
    public final String name;
    public final long compressedSize;
    public final long uncompressedSize;
    public final long crc;
    public final boolean exists;

    /** Populates this object with information about a non-existing entry. */
    ZipEntryInfo(String name) {
      // Absent entries report zeros; exists is what tells them apart from a real empty entry.
      this.name = name;
      this.compressedSize = 0L;
      this.uncompressedSize = 0L;
      this.crc = 0L;
      this.exists = false;
    }

    /** Populates this object with basic information about the entry. */
    ZipEntryInfo(String name, long compressedSize, long uncompressedSize, long crc) {
      this.name = name;
      this.compressedSize = compressedSize;
      this.uncompressedSize = uncompressedSize;
      this.crc = crc;
      this.exists = true;
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(ZipEntryInfo.class)
          .add("name", name)
          .add("compressedSize", compressedSize)
          .add("uncompressedSize", uncompressedSize)
          .add("crc", crc)
          .add("exists", exists)
          .toString();
    }
  }
}
