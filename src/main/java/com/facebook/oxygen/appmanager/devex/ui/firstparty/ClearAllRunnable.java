/*
 * IO-executor task that clears all stored settings and then rebuilds the list within the same run.
 */
package com.facebook.oxygen.appmanager.devex.ui.firstparty;

class ClearAllRunnable implements Runnable {
  final FirstPartySettingsListFragment fragment;

  ClearAllRunnable(FirstPartySettingsListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    fragment.clearAllSettings();
  }
}
