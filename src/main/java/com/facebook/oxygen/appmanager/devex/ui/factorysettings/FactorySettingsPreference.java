/*
 * A preference row titled "Factory Settings" whose summary shows whether simulation mode is ON or
 * OFF. Tapping the row opens FactorySettingsFragment inside FragmentHostActivity.
 */
package com.facebook.oxygen.appmanager.devex.ui.factorysettings;

import android.content.Context;
import android.preference.Preference;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.devex.ui.common.FragmentHostActivity;
import com.facebook.oxygen.appmanager.factorysettings.FactorySettingsStorage;

public class FactorySettingsPreference extends Preference {

  private final Provider<FactorySettingsStorage> settingsManager =
      InjectorRegistry.getLazy(BindingIds.BindingKeys.FACTORY_SETTINGS_STORAGE);

  public FactorySettingsPreference(Context context) {
    super(context);
    setTitle("Factory Settings");
    // The summary is computed once, in the constructor, so it shows the state at the time the row
    // was built and does not follow later toggles.
    setSummary(
        "Simulation mode is " + (settingsManager.get().getSimulationMode() ? "ON" : "OFF"));
    setIntent(FragmentHostActivity.createIntent(context, FactorySettingsFragment.class));
  }
}
