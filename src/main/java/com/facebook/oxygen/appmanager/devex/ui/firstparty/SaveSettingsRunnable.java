/*
 * IO-executor task posted by saveChanges. It runs commitSettings, which writes the settings and
 * then reloads the fragment's data.
 */
package com.facebook.oxygen.appmanager.devex.ui.firstparty;

class SaveSettingsRunnable implements Runnable {
  final FirstPartySettingsFragment fragment;

  SaveSettingsRunnable(FirstPartySettingsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    fragment.commitSettings();
  }
}
