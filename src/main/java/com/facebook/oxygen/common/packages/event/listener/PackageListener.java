/*
 * Callbacks PackageEventDispatcher invokes with a package name on install, update, full removal or
 * whole-package change.
 */
package com.facebook.oxygen.common.packages.event.listener;

public interface PackageListener {
  void onPackageInstalled2(String pkgKey);
  void onPackageUpdated2(String pkgKey);
  void onPackageDeleted2(String pkgKey);
  void onPackageChanged2(String pkgKey);
}
