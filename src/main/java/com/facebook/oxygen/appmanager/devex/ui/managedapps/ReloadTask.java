/*
 * Runnable submitted to the background executor that runs the fragment's managed-apps load off the
 * UI thread.
 */
package com.facebook.oxygen.appmanager.devex.ui.managedapps;

class ReloadTask implements Runnable {
  final ManagedAppsFragment fragment;

  ReloadTask(ManagedAppsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    fragment.loadManagedApps();
  }
}
