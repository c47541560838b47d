/*
 * Wraps refreshPackages so that refreshAsync can post it to the UI executor from worker threads.
 */
package com.facebook.oxygen.appmanager.devex.ui.installer;

class RefreshTask implements Runnable {
  final InstallerFragment fragment;

  RefreshTask(InstallerFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    this.fragment.refreshPackages();
  }
}
