package com.facebook.oxygen.sdk.status.internal;

import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.infer.annotation.Nullsafe;

/**
 * The app manager as seen from this app's own context. SdkStatusCollector builds one but reads
 * the app manager through OldSignInstallerSource.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class AppManagerSource {
  private final Context context;
  private final PackageManager packageManager;

  public AppManagerSource(Context context, PackageManager packageManager) {
    this.context = context;
    this.packageManager = packageManager;
  }
}
