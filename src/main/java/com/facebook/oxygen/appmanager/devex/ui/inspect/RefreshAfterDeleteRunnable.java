/*
 * Posted to the UI executor after a successful delete, so the owning fragment redraws its install
 * state on that executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

class RefreshAfterDeleteRunnable implements Runnable {
  final ReleaseInfoFragment.UpdateListener listener;

  RefreshAfterDeleteRunnable(ReleaseInfoFragment.UpdateListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    listener.owner.refreshInstallState();
  }
}
