/*
 * Lists installed packages from the system PackageManager with no extra flags (0), so each
 * PackageInfo carries only the basic fields. It runs on the serial background executor and feeds
 * InstalledPackagesCallback.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;
import java.util.concurrent.Callable;

class InstalledPackagesCallable implements Callable<List<PackageInfo>> {
  final PackagesFragment owner;

  InstalledPackagesCallable(PackagesFragment owner) {
    this.owner = owner;
  }

  @Override
  public List<PackageInfo> call() {
    return getInstalledPackages2();
  }

  public List<PackageInfo> getInstalledPackages2() {
    return ((PackageManager) this.owner.packageManager.get()).getInstalledPackages(0);
  }
}
