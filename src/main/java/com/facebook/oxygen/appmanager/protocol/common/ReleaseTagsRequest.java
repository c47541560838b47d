package com.facebook.oxygen.appmanager.protocol.common;

/**
 * Names the release whose tags are asked for: package and version code.
 */
public class ReleaseTagsRequest {
  public final String packageName;
  public final int versionCode;

  public ReleaseTagsRequest(String packageName, int versionCode) {
    this.packageName = packageName;
    this.versionCode = versionCode;
  }
}
