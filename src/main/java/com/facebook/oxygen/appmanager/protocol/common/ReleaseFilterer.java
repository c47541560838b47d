package com.facebook.oxygen.appmanager.protocol.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the releases that one of the query's filters matches: same package and a version code
 * above (greater-than filter) or equal to (equals filter) the filter's. A query without filters,
 * or one that asked for every package, keeps every release.
 */
public class ReleaseFilterer {
  public List<ReleaseInfo> filter(ReleaseQuery query, List<ReleaseInfo> releases) {
    if (query.getFilters().isEmpty() || !query.usePackageFilter()) {
      return new ArrayList<>(releases);
    }
    List<ReleaseInfo> matching = new ArrayList<>();
    for (ReleaseInfo release : releases) {
      for (ReleaseFilter filter : query.getFilters()) {
        if (matches(filter, release)) {
          matching.add(release);
          break;
        }
      }
    }
    return matching;
  }

  private static boolean matches(ReleaseFilter filter, ReleaseInfo release) {
    if (!filter.getName().equals(release.packageName)) {
      return false;
    }
    return filter.getType() == ReleaseFilter.FilterType.EqualsVersionCode
        ? release.versionCode == filter.getVersionCode()
        : release.versionCode > filter.getVersionCode();
  }
}
