/*
 * IO-executor task that runs rebuildList, started by loadAppsAsync on resume and on refresh.
 */
package com.facebook.oxygen.appmanager.devex.ui.firstparty;

class RebuildListRunnable implements Runnable {
  final FirstPartySettingsListFragment fragment;

  RebuildListRunnable(FirstPartySettingsListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    fragment.rebuildList();
  }
}
