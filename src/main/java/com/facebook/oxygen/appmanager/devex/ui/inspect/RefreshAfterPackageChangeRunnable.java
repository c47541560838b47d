/*
 * Posted to the UI executor after each package-change notice, so the owning fragment redraws its
 * install state on that executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

class RefreshAfterPackageChangeRunnable implements Runnable {
  final ReleaseInfoFragment.PackageListener listener;

  RefreshAfterPackageChangeRunnable(ReleaseInfoFragment.PackageListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    listener.owner.refreshInstallState();
  }
}
