/*
 * Feeds ManifestParser real binary manifests by compiling small XML manifests into throwaway apks
 * with the aapt command-line tool. It checks the package, split and versionCode that come back,
 * and that a zip lacking a manifest entry raises ManifestParserException. The apk helper writes
 * the manifest, runs aapt against the framework resources and fails the test on a nonzero exit.
 */
package com.facebook.oxygen.common.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reads the manifest element of module apks that aapt builds. */
public class ManifestParserTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void readsPackageModuleAndVersionOfASplit() throws Exception {
    ManifestInfo info =
        ManifestParser.parse(apk("package=\"com.example.feature\" split=\"feature1\" "
            + "android:versionCode=\"123\""));
    assertEquals("com.example.feature", info.packageName);
    assertEquals("feature1", info.moduleName);
    // versionCode is compared with the text 123, so the parser exposes it as a string, not a
    // number.
    assertEquals("123", info.versionCode);
  }

  @Test
  public void baseApkHasNoModuleName() throws Exception {
    ManifestInfo info = ManifestParser.parse(apk("package=\"com.example.app\""));
    assertEquals("com.example.app", info.packageName);
    // With no split attribute the module name comes back null, not an empty string.
    assertNull(info.moduleName);
  }

  @Test(expected = ManifestParserException.class)
  public void zipWithoutManifestIsRejected() throws Exception {
    File zip = folder.newFile("empty.apk");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      // The zip holds only a classes.dex entry and no AndroidManifest.xml, which is the case parse
      // must reject.
      out.putNextEntry(new ZipEntry("classes.dex"));
      out.closeEntry();
    }
    ManifestParser.parse(zip);
  }

  /** Compiles a manifest with the given attributes into an apk with Debian's aapt. */
  private File apk(String attributes) throws Exception {
    File dir = folder.newFolder();
    File manifest = new File(dir, "AndroidManifest.xml");
    Files.write(manifest.toPath(), ("<manifest xmlns:android="
        + "\"http://schemas.android.com/apk/res/android\" " + attributes
        + "><application/></manifest>").getBytes(StandardCharsets.UTF_8));
    File apk = new File(dir, "out.apk");
    // -I supplies the framework resources so the android attributes resolve, -f overwrites
    // out.apk, and inheritIO sends aapt's output to the test log.
    Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
        .inheritIO().start();
    // waitFor blocks until aapt exits; a nonzero code fails here instead of later inside the
    // parser.
    assertEquals(0, aapt.waitFor());
    return apk;
  }
}
