// Stand-in for the operator's installer app (package com.LogiaGroup.LogiaDeck, provider authority
// com.digitalturbine.ignite.installer) that the app manager installs through on a device that has
// no installer of the family: for a caller holding an eligibility token, `create_uri` makes a
// staging file for a package, an install id and a callback action, openFile "w" takes the upload,
// `install_app` installs the staged APK (when its SHA-256 is the hash given) through a
// PackageInstaller session and, once the system reports, broadcasts the callback action to the
// caller with NONCE (the install id) and STATUS; `get_install_status` answers a session's status,
// none while the system has not reported.
package com.LogiaGroup.LogiaDeck;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InstallerProvider extends ContentProvider {
  public static final String PACKAGE = "com.LogiaGroup.LogiaDeck";
  public static final String AUTHORITY = "com.digitalturbine.ignite.installer";
  private static final String STATUS_ACTION = PACKAGE + ".INSTALL_STATUS";

  /** An install: its staging file, its package, install id and callback action, and the caller. */
  private static class Install {
    File file;
    String packageName;
    String installId;
    String callbackAction;
    String caller;
    Bundle status;
  }

  private final Map<String, Install> installs = new ConcurrentHashMap<>();

  @Override
  public boolean onCreate() {
    getContext().registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        onStatus(intent);
      }
    }, new IntentFilter(STATUS_ACTION), Context.RECEIVER_NOT_EXPORTED);
    return true;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    if (extras == null || extras.getString("token", "").isEmpty()) {
      throw new SecurityException("No eligibility token");
    }
    Bundle result = new Bundle();
    try {
      if (method.equals("create_uri")) {
        Install install = new Install();
        install.packageName = extras.getString("package_name");
        install.installId = extras.getString("install_id");
        install.callbackAction = extras.getString("callback_action");
        install.caller = getContext().getPackageManager().getNameForUid(Binder.getCallingUid());
        String name = System.nanoTime() + ".apk";
        install.file = new File(getContext().getDir("tritium", 0), name);
        installs.put(name, install);
        result.putParcelable("uri", Uri.parse("content://" + AUTHORITY + "/staging/" + name));
      } else if (method.equals("install_app")) {
        Install install = install(extras.getParcelable("uri", Uri.class));
        if (!sha256(install.file).equals(extras.getString("apk_hash"))) {
          throw new SecurityException("The staged APK's hash is not " + extras.getString("apk_hash"));
        }
        result.putParcelable("uri", Uri.parse("content://" + AUTHORITY + "/session/" + install(install)));
      } else if (method.equals("get_install_status")) {
        Install install = installs.get(extras.getParcelable("uri", Uri.class).getLastPathSegment());
        if (install == null) {
          throw new IllegalArgumentException("No session " + extras.getParcelable("uri", Uri.class));
        }
        if (install.status != null) {
          result.putAll(install.status);
        }
      } else {
        throw new UnsupportedOperationException("Unknown method: " + method);
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return result;
  }

  /** Installs the staged APK in a PackageInstaller session, which reports to this app; returns its id. */
  private String install(Install install) throws IOException {
    PackageInstaller installer = getContext().getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(install.packageName);
    int sessionId = installer.createSession(params);
    try (PackageInstaller.Session session = installer.openSession(sessionId)) {
      try (OutputStream out = session.openWrite("base.apk", 0, install.file.length())) {
        Files.copy(install.file.toPath(), out);
      }
      String id = Integer.toString(sessionId);
      installs.put(id, install);
      Intent status = new Intent(STATUS_ACTION).setPackage(getContext().getPackageName()).putExtra("session", id);
      session.commit(PendingIntent.getBroadcast(getContext(), sessionId, status,
          PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
      return id;
    }
  }

  /** The system's report of a session: kept for get_install_status and sent to the caller. */
  private void onStatus(Intent intent) {
    Install install = installs.get(intent.getStringExtra("session"));
    if (install == null) {
      return;
    }
    Bundle status = new Bundle();
    status.putInt("result_code", intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
    status.putString("message", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
    install.status = status;
    install.file.delete();
    getContext().sendBroadcast(new Intent(install.callbackAction).setPackage(install.caller)
        .putExtra("NONCE", install.installId)
        .putExtra("STATUS", status.getInt("result_code"))
        .putExtra("STATUS_MESSAGE", status.getString("message")));
  }

  private Install install(Uri uri) throws FileNotFoundException {
    Install install = uri == null || !"staging".equals(uri.getPathSegments().get(0))
        ? null : installs.get(uri.getLastPathSegment());
    if (install == null) {
      throw new FileNotFoundException("No staging file " + uri);
    }
    return install;
  }

  private static String sha256(File file) throws IOException {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(install(uri).file, ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
