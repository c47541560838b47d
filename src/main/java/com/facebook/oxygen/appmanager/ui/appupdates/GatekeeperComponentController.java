/*
 * Turns two activity components on or off in the package manager to match their feature flags.
 * onGatekeepersChanged receives the names of the flags that changed. For each of its two known
 * flags, it reads that flag's current value and sets the matching activity to enabled or disabled.
 */
package com.facebook.oxygen.appmanager.ui.appupdates;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperStore;

import java.util.Set;

public class GatekeeperComponentController implements GatekeeperStore {

  private final Provider<Context> context;
  private final Provider<PackageManager> packageManager;
  private final Provider<FeatureFlags> gatekeepers;
  private InjectionContext scope;

  public static final GatekeeperComponentController create(
      InjectionContext injectionContext2, Object obj) {
    try {
      // enterScope and exitScope bracket the constructor, and finally exits the scope even if
      // construction throws.
      InjectorRegistry.enterScope(injectionContext2);
      return new GatekeeperComponentController(injectionContext2);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public GatekeeperComponentController(InjectionContext injectionContext2) {
    // The scope is built before the lazy lookups below, which take it as their argument.
    this.scope = new InjectionContext(0, injectionContext2);
    this.context = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, this.scope);
    this.packageManager =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, this.scope);
    this.gatekeepers = InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS_ID, this.scope);
  }

  @Override
  public void onGatekeepersChanged(Set<String> flags) {
    // Only changes to these two flag names trigger an update; any other flag change leaves both
    // components untouched.
    if (flags.contains("appmanager_app_update_settings_activity_gk")) {
      enableUpdateSettingsComponent();
    }
    if (flags.contains("appmanager_installed_apps_activity_gk")) {
      enableInstalledAppsComponent();
    }
  }

  private void enableUpdateSettingsComponent() {
    setComponentEnabled(
        "appmanager_app_update_settings_activity_gk", SingleAppUpdateSettingsActivity.class);
  }

  private void enableInstalledAppsComponent() {
    setComponentEnabled(
        "appmanager_installed_apps_activity_gk", ManagedFirstPartyAppsActivity.class);
  }

  private void setComponentEnabled(final String flag, Class<?> componentClass) {
    // The component is always set explicitly: enabled when the flag is on, disabled otherwise,
    // never back to the manifest default.
    int enabledState =
        this.gatekeepers.get().isEnabled(flag)
            ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    ComponentName component = new ComponentName(this.context.get(), componentClass);
    // DONT_KILL_APP keeps the app's process running when the component state changes.
    this.packageManager.get().setComponentEnabledSetting(
        component, enabledState, PackageManager.DONT_KILL_APP);
  }
}
