package com.facebook.oxygen.common.verification;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Checks the zip structure of a downloaded file before it is parsed as a package: an archive that
 * cannot be read fails with IOException, one whose entries could write outside the install
 * location or shadow each other fails with SecurityException. The end-of-central-directory
 * findings are reported to the config's listener unless its kill switch is on.
 */
public class ZipVerifier {

  private static final int EOCD_SIGNATURE = 0x06054b50;
  private static final int ZIP64_LOCATOR_SIGNATURE = 0x07064b50;
  private static final int EOCD_SIZE = 22;
  private static final int MAX_COMMENT_SIZE = 0xffff;

  public interface Config {
    boolean isKillSwitchEnabled();

    CompatListener getCompatListener();
  }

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
    reportCompat(file);
    Set<String> names = new HashSet<>();
    try (ZipFile zipFile = new ZipFile(file)) {
      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        String name = entries.nextElement().getName();
        if (name.startsWith("/") || name.contains("\\") || ("/" + name + "/").contains("/../")) {
          throw new SecurityException("Illegal entry name: " + name);
        }
        if (!names.add(name)) {
          throw new SecurityException("Duplicate entry: " + name);
        }
      }
    }
  }

  private void reportCompat(File file) throws IOException {
    CompatListener listener = config.getCompatListener();
    try {
      if (config.isKillSwitchEnabled()) {
        listener.onKillSwitchEnabled();
        return;
      }
    } catch (RuntimeException e) {
      listener.onKillSwitchFetchFailed();
      return;
    }
    try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
      long length = raf.length();
      long eocd = -1;
      for (long pos = length - EOCD_SIZE;
          pos >= 0 && pos >= length - EOCD_SIZE - MAX_COMMENT_SIZE;
          pos--) {
        raf.seek(pos);
        if (Integer.reverseBytes(raf.readInt()) == EOCD_SIGNATURE) {
          eocd = pos;
          break;
        }
      }
      if (eocd < 0) {
        listener.onNoEocd();
        return;
      }
      if (eocd >= 20) {
        raf.seek(eocd - 20);
        if (Integer.reverseBytes(raf.readInt()) == ZIP64_LOCATOR_SIGNATURE) {
          listener.onZip64EocdFound();
          return;
        }
      }
      raf.seek(eocd + 10);
      int entryCount = Short.reverseBytes(raf.readShort()) & 0xffff;
      long directorySize = Integer.reverseBytes(raf.readInt()) & 0xffffffffL;
      long directoryOffset = Integer.reverseBytes(raf.readInt()) & 0xffffffffL;
      if (entryCount == 0xffff || directorySize == 0xffffffffL || directoryOffset == 0xffffffffL) {
        listener.onMaybeZip64();
      } else {
        listener.onNotZip64();
      }
    }
  }
}
