/*
 * Task posted to the UI_EXECUTOR executor once loading finishes. It binds the loaded data to the
 * views, then re-enables the controls that were disabled while loading.
 */
package com.facebook.oxygen.appmanager.devex.ui.firstparty;

class BindDetailsRunnable implements Runnable {
  final FirstPartySettingsFragment fragment;

  BindDetailsRunnable(FirstPartySettingsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    fragment.bindPackageInfo();
    fragment.setControlsEnabled(true);
  }
}
