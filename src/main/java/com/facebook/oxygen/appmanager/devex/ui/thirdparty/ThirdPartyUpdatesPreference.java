/*
 * Checkbox preference that shows the third-party-updates flag held by ThirdPartySettingsStore
 * rather than a value of its own. A click asks the store to flip the flag and then re-reads it, so
 * the box shows what the store reports, and a toast appears if the store refuses. It also re-syncs
 * whenever SharedPreferences reports a change to its key. It registers for those changes when
 * attached to an activity and unregisters when that host's lifecycle reaches ON_DESTROY.
 */
package com.facebook.oxygen.appmanager.devex.ui.thirdparty;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.thirdparty.settings.ThirdPartySettingsStore;

public class ThirdPartyUpdatesPreference extends CheckBoxPreference
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  private Provider<ThirdPartySettingsStore> settings;
  Provider<SharedPreferences> preferences;

  public ThirdPartyUpdatesPreference(Context context) {
    super(context);
    this.settings =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.THIRD_PARTY_SETTINGS_STORE_ID, context);
    this.preferences =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, context);
    // The initial state comes from the store, not from the preference's saved value under its key.
    setChecked(this.settings.get().isThirdPartyUpdatesEnabled());
    setKey("/oxygen/app_manager/thirdpartysettings/enable_third_party_updates");
    setOnPreferenceChangeListener(new RejectChangeListener(this));
  }

  @Override
  protected void onClick() {
    // The requested state is the inverse of the one shown. super.onClick is not called, so the
    // checkbox's built-in toggle does not run.
    boolean enabled = !isChecked();
    if (!this.settings.get().setThirdPartyUpdatesEnabled(enabled)) {
      Toast.makeText(getContext(),
          "Can't change this setting. Please check that fb4a is installed and gk is ON", 1).show();
    }
    // Re-reading the store instead of using enabled keeps the box correct when the store rejected
    // the change.
    setChecked(this.settings.get().isThirdPartyUpdatesEnabled());
  }

  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Only the key this preference uses triggers a re-sync; changes to other keys are ignored.
    if ("/oxygen/app_manager/thirdpartysettings/enable_third_party_updates".equals(key)) {
      setChecked(this.settings.get().isThirdPartyUpdatesEnabled());
    }
  }

  @Override
  protected void onAttachedToActivity() {
    super.onAttachedToActivity();
    registerListeners();
  }

  private void registerListeners() {
    this.preferences.get().registerOnSharedPreferenceChangeListener(this);
    ((LifecycleOwner) getContext()).getLifecycle().addObserver(new LifecycleObserver() {
      @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
      void stopTracking() {
        ThirdPartyUpdatesPreference.this.preferences.get()
            .unregisterOnSharedPreferenceChangeListener(ThirdPartyUpdatesPreference.this);
      }
    });
  }
}
