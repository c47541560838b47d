/*
 * Reacts to the update-available switch: it writes the new state to the view model's data saver
 * setting, recolors the switch, and logs the toggle under the UpdateAvailablePreference switch
 * type.
 */
package com.facebook.oxygen.appmanager.ui.appinfo.fragment;

import android.widget.CompoundButton;

class UpdateAvailableCheckedListener implements CompoundButton.OnCheckedChangeListener {
  final AppInfoUpdatePreferencesFragment fragment;

  UpdateAvailableCheckedListener(AppInfoUpdatePreferencesFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    fragment.viewModel.setDataSaverEnabled(isChecked);
    fragment.updateSwitchColors(fragment.updateAvailableSwitch, isChecked);
    fragment.logSwitchToggle(
        AppInfoUpdatePreferencesFragment.SwitchType.UpdateAvailablePreference.name(), isChecked);
  }
}
