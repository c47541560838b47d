/*
 * Always returns false, so the Preference framework never applies or persists a checkbox change
 * itself. ThirdPartyUpdatesPreference sets its checked state on its own.
 */
package com.facebook.oxygen.appmanager.devex.ui.thirdparty;

import android.preference.Preference;

class RejectChangeListener implements Preference.OnPreferenceChangeListener {
  final ThirdPartyUpdatesPreference owner;

  RejectChangeListener(ThirdPartyUpdatesPreference thirdPartyUpdatesPreference) {
    this.owner = thirdPartyUpdatesPreference;
  }

  public boolean onPreferenceChange(Preference preference, Object newValue) {
    return false;
  }
}
