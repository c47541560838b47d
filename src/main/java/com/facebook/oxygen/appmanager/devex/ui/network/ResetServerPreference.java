/*
 * Preference that, when clicked, deletes the stored sandbox prefix and then has the given
 * SandboxServerPreference reload its summary and text.
 */
package com.facebook.oxygen.appmanager.devex.ui.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

public class ResetServerPreference extends Preference {
  private Provider<SharedPreferences> prefs;
  private final SandboxServerPreference serverPreference;

  public ResetServerPreference(Context context, SandboxServerPreference pref) {
    super(context);
    prefs = InjectorRegistry.getProvider(BindingKeys.SHARED_PREFERENCES, context);
    serverPreference = pref;
    setTitle("Reset to facebook.com");
  }

  @Override
  protected void onClick() {
    super.onClick();
    // commit writes synchronously, so the refresh that follows reads the key as already removed
    // and falls back to the empty default.
    prefs.get()
        .edit()
        .remove("/http/method/sandbox_prefix")
        .commit();
    serverPreference.refreshPreference();
  }
}
