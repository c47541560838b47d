/*
 * A text preference for the diagnostics upload token, kept under a fixed key in the injected
 * shared preferences. The summary shows the saved token read at construction, and
 * TokenChangeListener replaces it with each new value as it is entered.
 */
package com.facebook.oxygen.appmanager.devex.ui.diagnostics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

public class DiagnosticsTokenPreference extends EditTextPreference {
  private Provider<SharedPreferences> tokenStore;

  @SuppressLint("ConstructorMayLeakThis")
  public DiagnosticsTokenPreference(Context context) {
    super(context);

    tokenStore = InjectorRegistry.getLazy(BindingKeys.SHARED_PREFERENCES, context);
    setTitle("Diagnostics Token");
    setKey("/oxygen/app_manager/diagnostics/upload_token");
    updateSummary();
    setOnPreferenceChangeListener(new TokenChangeListener(this));
  }

  public void updateSummary() {
    // getString returns null when no token is stored yet.
    setSummary(tokenStore.get().getString("/oxygen/app_manager/diagnostics/upload_token", null));
  }
}
