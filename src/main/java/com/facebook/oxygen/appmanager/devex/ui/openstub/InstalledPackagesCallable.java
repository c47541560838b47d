/*
 * Lists the installed packages through the fragment's PackageManager with flags 0. The fragment
 * submits it to the background executor, and PackageListCallback stores the resulting list on the
 * UI thread.
 */
package com.facebook.oxygen.appmanager.devex.ui.openstub;

import android.content.pm.PackageInfo;

import java.util.List;
import java.util.concurrent.Callable;

class InstalledPackagesCallable implements Callable<List<PackageInfo>> {
  /**
   * Final fragment.
   */
  final OpenStubFragment fragment;

  /**
   * Constructor.
   */
  InstalledPackagesCallable(OpenStubFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public List<PackageInfo> call() {
    return queryInstalledPackages();
  }

  public List<PackageInfo> queryInstalledPackages() {
    return fragment.packageManager.get().getInstalledPackages(0);
  }
}
