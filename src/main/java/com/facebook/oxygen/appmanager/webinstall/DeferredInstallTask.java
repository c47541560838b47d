/*
 * Runnable that hands the update info held by a release update listener to that listener's
 * activity through onUpdateStateChanged, whenever it is run.
 */
package com.facebook.oxygen.appmanager.webinstall;

class DeferredInstallTask implements Runnable {

  final WebInstallActivity.ReleaseUpdateListener installState;

  DeferredInstallTask(WebInstallActivity.ReleaseUpdateListener installState) {
    this.installState = installState;
  }

  @Override
  public void run() {
    this.installState.activity.onUpdateStateChanged(installState.updateInfo);
  }
}
