package com.facebook.oxygen.appmanager.webinstall;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;

import java.util.Comparator;

/**
 * Orders releases by ascending versionCode, so the highest version sorts last. Only version codes
 * take part in the comparison.
 */
class VersionCodeComparator implements Comparator<ReleaseInfo> {

  final WebInstallActivity activity;

  VersionCodeComparator(WebInstallActivity activity) {
    this.activity = activity;
  }

  @Override
  public int compare(ReleaseInfo r1, ReleaseInfo r2) {
    return compareVersionCodes(r1, r2);
  }

  /**
   * Compare two releases by its version codes
   *
   * @param r1 one release to compare
   * @param r2 another release to compare
   * @return An integer result from version code comparison
   */
  public int compareVersionCodes(ReleaseInfo r1, ReleaseInfo r2) {
    // Integer.compare cannot overflow, unlike subtracting two version codes.
    return Integer.compare(r1.versionCode, r2.versionCode);
  }
}
