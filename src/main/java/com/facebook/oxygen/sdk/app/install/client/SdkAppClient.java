package com.facebook.oxygen.sdk.app.install.client;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.sdk.app.tritium.api.TritiumInstallStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Client for the Tritium SDK's installer provider. Every call carries the eligibility token;
 * the APK is written to the URI the provider hands out, then installed from it.
 */
public class SdkAppClient {
  public static final String TRITIUM_PACKAGE = "com.LogiaGroup.LogiaDeck";
  private static final Uri PROVIDER_URI = Uri.parse("content://com.digitalturbine.ignite.installer");

  private final ContentResolver contentResolver;

  public static final SdkAppClient create(InjectionContext injector, Object unused) {
    return new SdkAppClient(
        (ContentResolver) InjectorRegistry.getInstance(BindingIds.BindingKeys.CONTENT_RESOLVER, injector));
  }

  public SdkAppClient(ContentResolver contentResolver) {
    this.contentResolver = contentResolver;
  }

  /** A URI to upload the APK to; the install result is broadcast with the callback action. */
  public Uri createUri(String token, String packageName, String installId, String callbackAction)
      throws IOException {
    Bundle params = new Bundle();
    params.putString("package_name", packageName);
    params.putString("install_id", installId);
    params.putString("callback_action", callbackAction);
    return call("create_uri", token, params).getParcelable("uri");
  }

  public void upload(String token, Uri uri, File apkFile) throws IOException {
    try (InputStream in = new FileInputStream(apkFile);
        OutputStream out = contentResolver.openOutputStream(uri)) {
      if (out == null) {
        throw new IOException("Cannot open " + uri);
      }
      byte[] buffer = new byte[8192];
      for (int read; (read = in.read(buffer)) > 0; ) {
        out.write(buffer, 0, read);
      }
    }
  }

  /** Starts the install of an uploaded APK; returns the URI of the install session. */
  public Uri installApp(String token, Uri uri, String apkHash) throws IOException {
    Bundle params = new Bundle();
    params.putParcelable("uri", uri);
    params.putString("apk_hash", apkHash);
    return call("install_app", token, params).getParcelable("uri");
  }

  /** The session's status; null while the installer has none (it broadcasts the result then). */
  public TritiumInstallStatus getInstallStatus(String token, Uri sessionUri) throws IOException {
    Bundle params = new Bundle();
    params.putParcelable("uri", sessionUri);
    Bundle result = call("get_install_status", token, params);
    return !result.containsKey("result_code") ? null : new TritiumInstallStatus(result.getInt("result_code"), result.getString("message"));
  }

  private Bundle call(String method, String token, Bundle params) throws IOException {
    params.putString("token", token);
    Bundle result = contentResolver.call(PROVIDER_URI, method, null, params);
    if (result == null) {
      throw new IOException("No result for " + method);
    }
    return result;
  }
}
