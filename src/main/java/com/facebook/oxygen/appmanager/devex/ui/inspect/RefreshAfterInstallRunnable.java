/*
 * Posted to the UI executor after a successful install or update, so the owning fragment reruns
 * its install-state refresh there.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

class RefreshAfterInstallRunnable implements Runnable {
  final ReleaseInfoFragment.UpdateListener listener;

  RefreshAfterInstallRunnable(ReleaseInfoFragment.UpdateListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    listener.owner.refreshInstallState();
  }
}
