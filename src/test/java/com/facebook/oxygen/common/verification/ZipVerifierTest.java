/*
 * Runs ZipVerifier with its kill switch reported off and a compat listener that logs each
 * structural finding into events. It then verifies three generated archives: a plain two-entry
 * zip, one whose entry name climbs out of its directory, and one with bytes appended after the end
 * record. Each case is told apart by the exception type or by the listener event it leaves.
 */
package com.facebook.oxygen.common.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A downloaded apk is opened only when its zip structure is sound. */
public class ZipVerifierTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private final List<String> events = new ArrayList<>();
  private final ZipVerifier verifier = new ZipVerifier(new ZipVerifier.Config() {
    @Override
    public boolean isKillSwitchEnabled() {
      return false;
    }

    @Override
    public ZipVerifier.CompatListener getCompatListener() {
      return new ZipVerifier.CompatListener() {
        @Override public void onNoEocd() { events.add("no eocd"); }
        @Override public void onZip64EocdFound() { events.add("zip64"); }
        @Override public void onMaybeZip64() { events.add("maybe zip64"); }
        @Override public void onNotZip64() { events.add("not zip64"); }
        @Override public void onKillSwitchEnabled() {}
        @Override public void onKillSwitchFetchFailed() {}
      };
    }
  });

  @Test
  public void soundZipPassesAndCraftedOnesAreRefused() throws Exception {
    verifier.verify(zip("ok.apk", "AndroidManifest.xml", "classes.dex"));
    // events.get(0) is the first finding from the first archive; a plain zip reports not zip64.
    assertEquals("not zip64", events.get(0));

    // The entry name lib/../../x resolves outside its root, which verify refuses with
    // SecurityException.
    assertThrows(SecurityException.class, () -> verifier.verify(zip("slip.apk", "lib/../../x")));

    File appended = zip("appended.apk", "classes.dex");
    try (RandomAccessFile file = new RandomAccessFile(appended, "rw")) {
      file.setLength(file.length() + 4); // bytes after the end record: no end record is found
    }
    assertThrows(IOException.class, () -> verifier.verify(appended));
    // The last event is checked, not the first, because events from the earlier archives are still
    // in the list.
    assertEquals("no eocd", events.get(events.size() - 1));
  }

  private File zip(String name, String... entries) throws IOException {
    File file = folder.newFile(name);
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
      for (String entry : entries) {
        out.putNextEntry(new ZipEntry(entry));
        // One byte is written per entry so that every entry has data.
        out.write(1);
        out.closeEntry();
      }
    }
    return file;
  }
}
