/*
 * Stores the level picked in the logging-level list into the controller's shared preferences under
 * the log-level key. The chosen entry value is parsed as an int, so "-1" is stored as -1.
 */
package com.facebook.oxygen.common.debug;

import android.content.SharedPreferences;
import android.preference.Preference;

class LogLevelChangeListener implements Preference.OnPreferenceChangeListener {
  final LogLevelController controller;
  
  LogLevelChangeListener(LogLevelController logLevelController) {
    this.controller = logLevelController;
  }
  
  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    ((SharedPreferences)this.controller.preferences
      .get())
      .edit()
      .putInt(LogLevelController.logLevelKey, Integer.parseInt(newValue.toString()))
      .commit();
    // Returning true tells the preference to accept the change and keep the new value as its
    // current selection.
    return true;
  }
}
