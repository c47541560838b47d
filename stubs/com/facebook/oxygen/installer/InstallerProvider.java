// Stand-in for the family's installer app's provider (ProviderContract.AUTHORITY, installer API
// version 6): it takes the app manager's APKs into staging files (one file for an API 2 `install`,
// a staging session's files for an `install_v2` of a base and its modules), installs them in one
// PackageInstaller session (only the given modules, into the installed package, when the request
// has no base), and deletes packages or (`delete_v2`, partial) their modules; the system reports
// each result to the caller's completion callback.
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
import com.facebook.oxygen.preloads.sdk.installer.contract.request.InstallParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class InstallerProvider extends ContentProvider {
  /** The installer API version this provider answers; the app declares it as installer_api_version. */
  public static final int API_VERSION = 6;
  /** The optional features it answers, as the bits of installer_features: 6, the modules install. */
  public static final int FEATURES = 1 << 6;

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    Bundle result = new Bundle();
    try {
      if (method.equals("acquire_apk_staging_uri")) {
        result.putString("apk_staging_uri", "content://" + ProviderContract.AUTHORITY + "/staging/"
            + System.nanoTime() + ".apk");
      } else if (method.equals("install")) {
        result.putInt("session_id", install(
            new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
            Map.of("base.apk", staged(Uri.parse(extras.getString("apk_staging_uri")))),
            extras.getParcelable("completion_callback", IntentSender.class)));
      } else if (method.equals("delete")) {
        installer().uninstall(extras.getString("package_name"),
            extras.getParcelable("completion_callback", IntentSender.class));
      } else if (method.equals("staging_storage_acquire_session")) {
        long sessionId = System.nanoTime();
        staged(stagingUri(sessionId, "")).mkdirs();
        result.putLong("session_id", sessionId);
      } else if (method.equals("staging_storage_acquire_uri")) {
        long sessionId = extras.getLong("session_id");
        if (!staged(stagingUri(sessionId, "")).isDirectory()) {
          throw new IllegalArgumentException("No staging session " + sessionId);
        }
        result.putString("staging_uri", stagingUri(sessionId, System.nanoTime() + ".apk").toString());
      } else if (method.equals("install_v2")) {
        result.putInt("session_id", installV2(extras.getBundle("install_request"),
            extras.getParcelable("completion_callback", IntentSender.class)));
      } else if (method.equals("delete_v2")) {
        deleteV2(extras.getBundle("delete_request"),
            extras.getParcelable("completion_callback", IntentSender.class));
      } else {
        throw new UnsupportedOperationException("Unknown method: " + method);
      }
    } catch (Exception e) {
      result.putSerializable("error", e);
    }
    return result;
  }

  /**
   * Writes the staged APKs (by session file name) into a new session and commits it; the system
   * reports to the callback.
   */
  private int install(PackageInstaller.SessionParams params, Map<String, File> staged, IntentSender callback)
      throws IOException {
    int sessionId = installer().createSession(params);
    try (PackageInstaller.Session session = installer().openSession(sessionId)) {
      for (Map.Entry<String, File> apk : staged.entrySet()) {
        try (OutputStream out = session.openWrite(apk.getKey(), 0, apk.getValue().length());
             FileInputStream in = new FileInputStream(apk.getValue())) {
          in.transferTo(out);
        }
      }
      session.commit(callback);
    } finally {
      for (File file : staged.values()) {
        file.delete();
        file.getParentFile().delete();
      }
    }
    return sessionId;
  }

  /**
   * An install_request: its modules' staged APKs (the base "@base@" and splits) in one session, a
   * full install when the base is given, else the modules added to the installed package.
   */
  private int installV2(Bundle request, IntentSender callback) throws IOException {
    Bundle installParams = request.getBundle("install_params");
    Bundle modules = request.getBundle("modules");
    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(modules.containsKey("@base@")
        && installParams.getInt("install_mode") != InstallParams.InstallMode.INHERIT_EXISTING
        ? PackageInstaller.SessionParams.MODE_FULL_INSTALL : PackageInstaller.SessionParams.MODE_INHERIT_EXISTING);
    params.setAppPackageName(installParams.getString("app_package_name"));
    Map<String, File> staged = new LinkedHashMap<>();
    for (String name : modules.keySet()) {
      staged.put(name.equals("@base@") ? "base.apk" : "split_" + name + ".apk",
          staged(Uri.parse(modules.getBundle(name).getString("artifact_uri"))));
    }
    return install(params, staged, callback);
  }

  /** A delete_request: the package, or (partial) its named modules in a session that keeps the rest. */
  private void deleteV2(Bundle request, IntentSender callback) throws IOException {
    String packageName = request.getString("package_name");
    if (!request.getBoolean("partial_delete")) {
      installer().uninstall(packageName, callback);
      return;
    }
    PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_INHERIT_EXISTING);
    params.setAppPackageName(packageName);
    try (PackageInstaller.Session session = installer().openSession(installer().createSession(params))) {
      for (String module : request.getStringArray("module_names")) {
        session.removeSplit(module);
      }
      session.commit(callback);
    }
  }

  private PackageInstaller installer() {
    return getContext().getPackageManager().getPackageInstaller();
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(staged(uri), ParcelFileDescriptor.parseMode(mode));
  }

  /** The staging file a staging URI names, in the installer's cache (a session's in its folder). */
  private File staged(Uri uri) {
    File file = new File(getContext().getCacheDir(), "installer" + uri.getPath());
    file.getParentFile().mkdirs();
    return file;
  }

  private static Uri stagingUri(long sessionId, String file) {
    return Uri.parse("content://" + ProviderContract.AUTHORITY + "/staging/" + sessionId + "/" + file);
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
