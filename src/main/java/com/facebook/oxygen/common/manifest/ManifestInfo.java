package com.facebook.oxygen.common.manifest;

/** What the manifest element of an apk declares. */
public class ManifestInfo {
  public final String packageName;

  /** The split name; null for a base apk. */
  public final String moduleName;

  /** The version code as written in the manifest, e.g. "123". */
  public final String versionCode;

  public ManifestInfo(String packageName, String moduleName, String versionCode) {
    this.packageName = packageName;
    this.moduleName = moduleName;
    this.versionCode = versionCode;
  }
}
