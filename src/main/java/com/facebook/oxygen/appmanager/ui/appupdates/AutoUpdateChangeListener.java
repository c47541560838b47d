/*
 * Preference listener on the auto-update switch that shows or removes the "off" summary row in the
 * switch's category when the user changes it.
 */
package com.facebook.oxygen.appmanager.ui.appupdates;

import android.preference.Preference;
import android.preference.PreferenceCategory;

class AutoUpdateChangeListener implements Preference.OnPreferenceChangeListener {
  final AppUpdateSettingsController controller;
  final PreferenceCategory category;

  AutoUpdateChangeListener(AppUpdateSettingsController controller, PreferenceCategory category) {
    this.controller = controller;
    this.category = category;
  }

  @Override
  public boolean onPreferenceChange(Preference pref, Object newValue) {
    controller.applyAutoUpdateState(this.category, (Boolean) newValue);
    // Returning true lets the preference accept and store the new checked state.
    return true;
  }
}
