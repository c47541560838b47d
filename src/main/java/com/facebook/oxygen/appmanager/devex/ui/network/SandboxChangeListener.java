/*
 * Checks a newly entered sandbox prefix before the edit is kept.
 */
package com.facebook.oxygen.appmanager.devex.ui.network;

import android.preference.Preference;

import com.facebook.preloads.platform.support.http.method.SandboxPrefixUtils;

class SandboxChangeListener implements Preference.OnPreferenceChangeListener {

  final SandboxServerPreference preference;

  SandboxChangeListener(SandboxServerPreference preference) {
    this.preference = preference;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object o) {
    String prefixStr = (String) o;

    // Returning false rejects the value, so an invalid prefix is not stored and the summary stays
    // unchanged. A valid prefix updates the summary and is then accepted.
    if (SandboxPrefixUtils.isInvalid(prefixStr)) {
      return false;
    }

    this.preference.setSummary(
        SandboxPrefixUtils.summaryFor(prefixStr));

    return true;
  }

}
