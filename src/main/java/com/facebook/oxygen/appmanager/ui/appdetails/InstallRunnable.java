/*
 * Runnable that calls the host fragment's setupActions when executed.
 */
package com.facebook.oxygen.appmanager.ui.appdetails;

class InstallRunnable implements Runnable {
  final AppDetailsFragment host;

  InstallRunnable(AppDetailsFragment host) {
    this.host = host;
  }

  @Override
  public void run() {
    host.setupActions();
  }
}
