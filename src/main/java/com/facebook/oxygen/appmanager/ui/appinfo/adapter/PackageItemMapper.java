/*
 * Guava Function that setPackages passes to Lists.transform to turn each PackageInfo into an
 * adapter PackageItem.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.adapter;

import android.content.pm.PackageInfo;

import com.google.common.base.Function;

/**
 * Maps {@link PackageInfo} objects into {@link AppInfoListAdapter.PackageItem}.
 */
class PackageItemMapper implements Function<PackageInfo, AppInfoListAdapter.PackageItem> {
  final AppInfoListAdapter adapter;

  PackageItemMapper(AppInfoListAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public AppInfoListAdapter.PackageItem apply(final PackageInfo input) {
    return toPackageItem(input);
  }

  public AppInfoListAdapter.PackageItem toPackageItem(PackageInfo info) {
    // Qualified inner-class creation, needed because PackageItem uses the adapter instance to
    // reach its package manager and context providers.
    return adapter.new PackageItem(info);
  }
}
