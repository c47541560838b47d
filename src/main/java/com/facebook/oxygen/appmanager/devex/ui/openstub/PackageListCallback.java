/*
 * Receives the installed-package list on the UI thread and rebuilds the fragment's
 * installedPackages map from it; a null result or a failure leaves the previous map as it was.
 */
package com.facebook.oxygen.appmanager.devex.ui.openstub;

import android.content.pm.PackageInfo;

import com.google.common.util.concurrent.FutureCallback;

import java.util.List;

class PackageListCallback
    implements FutureCallback<List<PackageInfo>> {
  /**
   * Final fragment.
   */
  final OpenStubFragment fragment;

  /**
   * Constructor.
   */
  PackageListCallback(OpenStubFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onSuccess(List<PackageInfo> result) {
    if (result != null) {
      // Cleared before refilling so uninstalled packages drop out; if a package name repeats, its
      // last entry wins.
      fragment.installedPackages.clear();
      for (PackageInfo info : result) {
        fragment.installedPackages.put(info.packageName, info);
      }
    }
  }

  @Override
  public void onFailure(Throwable cause) {
    // Do nothing
  }
}
