/*
 * IO-executor task that runs loadPackageData for FirstPartySettingsFragment, started from
 * startLoad on every resume.
 */
package com.facebook.oxygen.appmanager.devex.ui.firstparty;

class LoadPackageRunnable implements Runnable {
  final FirstPartySettingsFragment fragment;

  LoadPackageRunnable(FirstPartySettingsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    fragment.loadPackageData();
  }
}
