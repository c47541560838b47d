/*
 * Carries a loaded map onto the UI thread and passes it, through the loader's fragment, to
 * PackageAdapter, replacing all rows at once.
 */
package com.facebook.oxygen.appmanager.devex.ui.modules;

import java.util.Map;

class PackageResultPoster implements Runnable {
  final PackageLoader loader;
  final Map packageStates;

  PackageResultPoster(final PackageLoader loader, final Map packageStates) {
    this.loader = loader;
    this.packageStates = packageStates;
  }

  @Override
  public void run() {
    this.loader.fragment.packageAdapter.setPackageStates(this.packageStates);
  }
}
