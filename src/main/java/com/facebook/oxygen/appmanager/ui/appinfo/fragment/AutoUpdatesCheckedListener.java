/*
 * Reacts to the auto-update switch: it stores the new state in the fragment's view model, recolors
 * the switch to match, and logs the toggle under the AutoUpdatesPreferences switch type.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.fragment;

import android.widget.CompoundButton;

class AutoUpdatesCheckedListener implements CompoundButton.OnCheckedChangeListener {
  final AppInfoUpdatePreferencesFragment fragment;

  AutoUpdatesCheckedListener(AppInfoUpdatePreferencesFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    fragment.viewModel.setAutoUpdateEnabled(isChecked);
    fragment.updateSwitchColors(fragment.autoUpdateSwitch, isChecked);
    fragment.logSwitchToggle(
        AppInfoUpdatePreferencesFragment.SwitchType.AutoUpdatesPreferences.name(), isChecked);
  }
}
