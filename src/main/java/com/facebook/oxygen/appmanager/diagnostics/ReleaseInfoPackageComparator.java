/*
 * Orders ReleaseInfo objects by package name so ReleaseInfoDiagnostic lists releases
 * alphabetically.
 */
package com.facebook.oxygen.appmanager.diagnostics;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;

import java.util.Comparator;

class ReleaseInfoPackageComparator implements Comparator<ReleaseInfo> {
  ReleaseInfoPackageComparator(ReleaseInfoDiagnostic releaseInfoDiagnostic) {
    diagnostic = releaseInfoDiagnostic;
  }

  @Override
  public int compare(ReleaseInfo lhs, ReleaseInfo rhs) {
    return compareReleases(lhs, rhs);
  }

  public int compareReleases(ReleaseInfo lhs, ReleaseInfo rhs) {
    // Uses case-sensitive String.compareTo. Two releases for the same package compare equal and
    // keep their fetched order, since Collections.sort is stable.
    return lhs.packageName.compareTo(rhs.packageName);
  }

  final ReleaseInfoDiagnostic diagnostic;
}
