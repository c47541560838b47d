/*
 * Reads the app manager package into an AppManagerInfo, or null when it is missing or has no
 * application info. Its type depends on whether it and the installer share a signature.
 */
package com.facebook.oxygen.sdk.status.internal;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.oxygen.sdk.status.AppManagerInfo;

/**
 * Reads the app manager package: its version, origin, and whether the installer is signed like it.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class OldSignInstallerSource {
  private final PackageManager packageManager;

  public OldSignInstallerSource(PackageManager packageManager) {
    this.packageManager = packageManager;
  }

  /** Null when the app manager is not installed. */
  public AppManagerInfo getAppManagerInfo() {
    PackageInfo packageInfo;
    try {
      // Flags 0 are enough, since no permissions are read here.
      packageInfo = packageManager.getPackageInfo(SdkConstants.APP_MANAGER_PACKAGE, 0);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
    if (packageInfo.applicationInfo == null) {
      return null;
    }
    // A missing installer gives a result other than SIGNATURE_MATCH, so the app manager then gets
    // the unknown-sign type.
    boolean sameSigner =
        packageManager.checkSignatures(SdkConstants.APP_MANAGER_PACKAGE, SdkConstants.INSTALLER_PACKAGE)
            == PackageManager.SIGNATURE_MATCH;
    // The API level is the fixed SDK_VERSION constant, not a value read from the package.
    return new AppManagerInfo(
        packageInfo.packageName,
        sameSigner
            ? AppManagerInfo.AppManagerType.FB_APP_MANAGER
            : AppManagerInfo.AppManagerType.FB_APP_MANAGER_UNKNOWN_SIGN,
        PackageInfoHelper.getPackageOrigin(packageInfo),
        packageInfo.applicationInfo.enabled,
        packageInfo.versionCode,
        packageInfo.versionName,
        SdkConstants.SDK_VERSION,
        packageInfo.applicationInfo.targetSdkVersion);
  }
}
