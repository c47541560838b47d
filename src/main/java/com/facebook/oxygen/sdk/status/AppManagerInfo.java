package com.facebook.oxygen.sdk.status;

import com.facebook.infer.annotation.Nullsafe;

/**
 * The app manager package of a preload SDK, as installed on the device.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class AppManagerInfo {
  public enum AppManagerType {
    FB_APP_MANAGER,
    FB_APP_MANAGER_UNKNOWN_SIGN,
  }

  public final String packageName;
  public final AppManagerType type;
  public final PreloadSdkInfo.PackageOrigin origin;
  public final boolean enabled;
  public final int versionCode;
  public final String versionName;
  public final int apiLevel;
  public final int targetSdk;

  public AppManagerInfo(
      String packageName,
      AppManagerType type,
      PreloadSdkInfo.PackageOrigin origin,
      boolean enabled,
      int versionCode,
      String versionName,
      int apiLevel,
      int targetSdk) {
    this.packageName = packageName;
    this.type = type;
    this.origin = origin;
    this.enabled = enabled;
    this.versionCode = versionCode;
    this.versionName = versionName;
    this.apiLevel = apiLevel;
    this.targetSdk = targetSdk;
  }

  /** For example, version code 300 has the minimum version 250 but not 301. */
  public boolean hasMinimumVersion(int minVersionCode) {
    return versionCode >= minVersionCode;
  }
}
