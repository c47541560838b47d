/*
 * Orders PackageInfo entries by package name in ascending String order, so the list is
 * alphabetical; the held fragment reference plays no part in the comparison.
 */
package com.facebook.oxygen.appmanager.devex.ui.installer;

import android.content.pm.PackageInfo;

import com.google.common.collect.ComparisonChain;

import java.util.Comparator;

class PackageComparator implements Comparator<PackageInfo> {
  final InstallerFragment fragment;

  PackageComparator(InstallerFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public int compare(PackageInfo o1, PackageInfo o2) {
    return ComparisonChain.start().compare(o1.packageName, o2.packageName).result();
  }
}
