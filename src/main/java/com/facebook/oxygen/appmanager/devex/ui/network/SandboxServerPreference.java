/*
 * Editable preference for the sandbox server prefix, stored under the same shared-preferences key
 * that ResetServerPreference removes. refreshPreference fills its summary and text, and
 * SandboxChangeListener checks each edit. SandboxGate decides whether it is enabled, checked on
 * creation and again on each click.
 */
package com.facebook.oxygen.appmanager.devex.ui.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.support.http.method.SandboxPrefixUtils;

public class SandboxServerPreference extends EditTextPreference {
  private Provider<SharedPreferences> prefs;
  private Provider<SandboxGate> gate;

  public SandboxServerPreference(Context context) {
    super(context);
    prefs = InjectorRegistry.getProvider(BindingKeys.SHARED_PREFERENCES, context);
    gate = InjectorRegistry.getProvider(BindingKeys.SANDBOX_GATE, context);
    setTitle("Use Server");
    setKey("/http/method/sandbox_prefix");
    setEnabled(gate.get().isSandboxDisabled());
    refreshPreference();
    setOnPreferenceChangeListener(new SandboxChangeListener(this));
  }

  @Override
  protected void onClick() {
    super.onClick();
    setEnabled(gate.get().isSandboxDisabled());
  }

  public void refreshPreference() {
    // A missing key reads as an empty prefix, which is also what a reset leaves behind.
    String path = prefs.get().getString("/http/method/sandbox_prefix", "");
    setSummary(SandboxPrefixUtils.summaryFor(path));
    setText(path);
  }
}
