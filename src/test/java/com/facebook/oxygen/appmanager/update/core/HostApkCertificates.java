package com.facebook.oxygen.appmanager.update.core;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The host's part of reading an APK file's signers: Robolectric parses the archive but cannot
 * collect its certificates (the JAR verification needs native code), so they are read here with
 * the JDK's JAR verification, as a device does for a v1-signed APK.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostApkCertificates extends ShadowApplicationPackageManager {
  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
    if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) {
      info.signatures = signers(path);
    }
    return info;
  }

  /** The certificates that sign AndroidManifest.xml, or null when it is unsigned or tampered. */
  private static Signature[] signers(String path) {
    try (JarFile jar = new JarFile(path, true)) {
      Certificate[] certificates = null;
      for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
        JarEntry entry = entries.nextElement();
        try (InputStream in = jar.getInputStream(entry)) {
          in.readAllBytes();
        }
        if (entry.getName().equals("AndroidManifest.xml")) {
          certificates = entry.getCertificates();
        }
      }
      if (certificates == null) {
        return null;
      }
      Signature[] signatures = new Signature[certificates.length];
      for (int i = 0; i < certificates.length; i++) {
        signatures[i] = new Signature(certificates[i].getEncoded());
      }
      return signatures;
    } catch (Exception e) {
      return null;
    }
  }
}
