/*
 * Orders ReleaseModuleInfo objects by module name so ReleaseInfoDiagnostic lists each release's
 * modules alphabetically.
 */
package com.facebook.oxygen.appmanager.diagnostics;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseModuleInfo;

import java.util.Comparator;

class ReleaseModuleComparator implements Comparator<ReleaseModuleInfo> {
  ReleaseModuleComparator(ReleaseInfoDiagnostic releaseInfoDiagnostic) {
    diagnostic = releaseInfoDiagnostic;
  }

  @Override
  public int compare(ReleaseModuleInfo lhs, ReleaseModuleInfo rhs) {
    return compareModules(lhs, rhs);
  }

  public int compareModules(ReleaseModuleInfo lhs, ReleaseModuleInfo rhs) {
    // Uses case-sensitive String.compareTo, so "Zeta" sorts before "alpha". Modules with equal
    // names keep their original order, because Collections.sort is stable.
    return lhs.name.compareTo(rhs.name);
  }

  final ReleaseInfoDiagnostic diagnostic;
}
