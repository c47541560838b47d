/*
 * Keeps the token preference's summary in step with edits by showing each new value. Returning
 * true lets the change be stored.
 */
package com.facebook.oxygen.appmanager.devex.ui.diagnostics;

import android.preference.Preference;

class TokenChangeListener implements Preference.OnPreferenceChangeListener {
  final DiagnosticsTokenPreference preference;

  TokenChangeListener(final DiagnosticsTokenPreference preference) {
    this.preference = preference;
  }

  public boolean onPreferenceChange(final Preference preference, final Object newValue) {
    this.preference.setSummary((String) newValue);
    return true;
  }
}
