/*
 * Wraps the injected feature flags and answers from one gatekeeper.
 */
package com.facebook.oxygen.appmanager.internal.main;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

/** Whether other apps may ask for the internal screens: the internal prefs gatekeeper. */
public class Settings {
  private final FeatureFlags featureFlags;

  /**
   * Each call builds a new wrapper; only the flags instance comes from the injector.
   */
  public static Settings getInstance(InjectionContext injector) {
    return new Settings(
        (FeatureFlags)
            InjectorRegistry.getInstance(BindingIds.BindingKeys.FEATURE_FLAGS, injector));
  }

  Settings(FeatureFlags featureFlags) {
    this.featureFlags = featureFlags;
  }

  public boolean isEnabled() {
    // The gatekeeper is read on each call, not cached here.
    return featureFlags.isEnabled("appmanager_internal_prefs_enabled");
  }
}
