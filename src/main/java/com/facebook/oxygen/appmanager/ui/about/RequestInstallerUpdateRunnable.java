/*
 * Executor task that runs AboutActivity.requestInstallerUpdate off the UI thread after the
 * activity has been finished.
 */
package com.facebook.oxygen.appmanager.ui.about;

class RequestInstallerUpdateRunnable implements Runnable {
  final AboutActivity activity;

  RequestInstallerUpdateRunnable(AboutActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    activity.requestInstallerUpdate();
  }
}
