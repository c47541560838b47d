/*
 * Orders releases by version code so that selectLatestRelease can pick the highest.
 */
package com.facebook.oxygen.appmanager.ui.landing.fetch;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;

import java.util.Comparator;

class VersionCodeComparator implements Comparator<ReleaseInfo> {
  final ReleaseInfoFetcher fetcher;

  VersionCodeComparator(ReleaseInfoFetcher fetcher) {
    this.fetcher = fetcher;
  }

  @Override
  public int compare(ReleaseInfo r1, ReleaseInfo r2) {
    return compareVersions(r1, r2);
  }

  /**
   * Integer.compare avoids the overflow a subtraction could hit. For example, codes 3 and 5 give a
   * negative result, so 5 ranks higher.
   */
  public int compareVersions(ReleaseInfo r1, ReleaseInfo r2) {
    return Integer.compare(r1.versionCode, r2.versionCode);
  }
}
