/*
 * Orders ComponentInfo objects by their name field so PackageInfoDumper can list a package's
 * components alphabetically.
 */
package com.facebook.oxygen.appmanager.diagnostics;

import android.content.pm.ComponentInfo;

import java.util.Comparator;

/**
 * Compares component names.
 */
class ComponentNameComparator implements Comparator<ComponentInfo> {
  ComponentNameComparator(PackageInfoDumper packageInfoDumper) {
    dumper = packageInfoDumper;
  }

  @Override
  public int compare(ComponentInfo lhs, ComponentInfo rhs) {
    return compareComponents(lhs, rhs);
  }

  public int compareComponents(ComponentInfo lhs, ComponentInfo rhs) {
    // Uses case-sensitive String.compareTo, so "Zeta" sorts before "alpha", and equal names return
    // 0.
    return lhs.name.compareTo(rhs.name);
  }

  final PackageInfoDumper dumper;
}
