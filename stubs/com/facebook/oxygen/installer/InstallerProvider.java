// Stand-in for the family's installer app's provider (ProviderContract.AUTHORITY, installer API
// version 2): it takes the app manager's APK into a staging file, installs it in a PackageInstaller
// session and deletes packages; the system reports each result to the caller's completion callback.
package com.facebook.oxygen.installer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.facebook.oxygen.preloads.sdk.installer.contract.provider.ProviderContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

public class InstallerProvider extends ContentProvider {
  /** The installer API version this provider answers; the app declares it as installer_api_version. */
  public static final int API_VERSION = 2;

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    Bundle result = new Bundle();
    try {
      if (method.equals("acquire_apk_staging_uri")) {
        result.putString("apk_staging_uri", "content://" + ProviderContract.AUTHORITY + "/staging/"
            + System.nanoTime() + ".apk");
      } else if (method.equals("install")) {
        result.putInt("session_id", install(staged(Uri.parse(extras.getString("apk_staging_uri"))),
            extras.getParcelable("completion_callback", IntentSender.class)));
      } else if (method.equals("delete")) {
        installer().uninstall(extras.getString("package_name"),
            extras.getParcelable("completion_callback", IntentSender.class));
      } else {
        throw new UnsupportedOperationException("Unknown method: " + method);
      }
    } catch (Exception e) {
      result.putSerializable("error", e);
    }
    return result;
  }

  /** Writes the staged APK into a new session and commits it; the system reports to the callback. */
  private int install(File staged, IntentSender callback) throws IOException {
    int sessionId = installer().createSession(
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
    try (PackageInstaller.Session session = installer().openSession(sessionId)) {
      try (OutputStream out = session.openWrite("base.apk", 0, staged.length());
           FileInputStream in = new FileInputStream(staged)) {
        in.transferTo(out);
      }
      session.commit(callback);
    } finally {
      staged.delete();
    }
    return sessionId;
  }

  private PackageInstaller installer() {
    return getContext().getPackageManager().getPackageInstaller();
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(staged(uri), ParcelFileDescriptor.parseMode(mode));
  }

  /** The staging file a staging URI names, in the installer's cache. */
  private File staged(Uri uri) {
    File dir = new File(getContext().getCacheDir(), "installer-staging");
    dir.mkdirs();
    return new File(dir, uri.getLastPathSegment());
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
