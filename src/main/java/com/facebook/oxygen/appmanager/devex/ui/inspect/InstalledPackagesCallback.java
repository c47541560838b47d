/*
 * Receives the installed-package list on the UI thread, rebuilds the fragment's
 * name-to-PackageInfo map from it and refreshes the adapter directly. Failures are shown in the
 * status line and logged.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.content.pm.PackageInfo;

import com.facebook.debug.log.DebugLogger;
import com.google.common.util.concurrent.FutureCallback;

import java.util.List;

class InstalledPackagesCallback implements FutureCallback<List<PackageInfo>> {
  final PackagesFragment owner;

  InstalledPackagesCallback(PackagesFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onSuccess(List<PackageInfo> list) {
    // A null result leaves the previous map and the displayed list untouched.
    if (list != null) {
      // Clearing first drops packages uninstalled since the last fetch. If a name repeats in the
      // list, the later entry wins.
      this.owner.installedPackages.clear();
      for (PackageInfo packageInfo : list) {
        this.owner.installedPackages.put(packageInfo.packageName, packageInfo);
      }
      this.owner.applyPackageData();
    }
  }

  @Override
  public void onFailure(Throwable th) {
    this.owner.showStatus("Failed to get installed packages: " + th);
    DebugLogger.error("PackagesFragment", "Failed to get installed packages", th);
  }
}
