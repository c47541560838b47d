/*
 * Immutable pair of an app's version code and version name, built from PackageInfo by
 * AppModule.readAppVersion.
 */
package com.facebook.preloads.platform.common.app;

/** Describes the app version details. */
public class AppVersion {
  private final int versionCode;
  private final String versionName;

  public AppVersion(int versionCode, String versionName) {
    this.versionCode = versionCode;
    this.versionName = versionName;
  }

  public int getVersionCode() {
    return versionCode;
  }

  public String getVersionName() {
    return versionName;
  }
}
