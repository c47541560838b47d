/*
 * Task posted to the UI_EXECUTOR executor. It applies an enabled or disabled state, captured when
 * the task was created, to the fragment's controls.
 */
package com.facebook.oxygen.appmanager.devex.ui.firstparty;

class SetControlsEnabledRunnable implements Runnable {
  final FirstPartySettingsFragment fragment;
  final boolean enabled;

  SetControlsEnabledRunnable(FirstPartySettingsFragment fragment, boolean enabled) {
    this.fragment = fragment;
    this.enabled = enabled;
  }

  @Override
  public void run() {
    fragment.setControlsEnabled(enabled);
  }
}
