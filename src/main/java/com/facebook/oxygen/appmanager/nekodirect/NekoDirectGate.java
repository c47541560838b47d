/*
 * Decides whether the Neko Direct API is on. It requires API level 23 or higher, and then either
 * the "appmanager_neko_direct_v2" feature flag or a partner fallback. The fallback applies only
 * when no override state is set for that flag and the factory-settings partner id normalizes to
 * BUILDING8's id. NekoDirectComponentToggler and NekoDirectProvider both call isEnabled, so a
 * change here affects the component state and every per-call check.
 */
package com.facebook.oxygen.appmanager.nekodirect;

import android.os.Build;

import com.facebook.bindings.BindingIds;
import com.facebook.common.util.TriState;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.factorysettings.FactorySettingsStorage;
import com.facebook.oxygen.appmanager.factorysettings.PartnerId;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.base.Optional;

/**
 * Gate to control whether or not to enable the Neko Direct API.
 */
public class NekoDirectGate {
  private final Provider<FeatureFlags> featureFlags;
  private final Provider<FactorySettingsStorage> factorySettingsStorage;
  private InjectionContext injectionContext;

  public static final NekoDirectGate create(InjectionContext injector, Object value) {
    try {
      InjectorRegistry.enterScope(injector);
      return new NekoDirectGate(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public NekoDirectGate(InjectionContext injector) {
    featureFlags =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS, injectionContext);
    factorySettingsStorage = InjectorRegistry.getProvider(
        BindingIds.BindingKeys.FACTORY_SETTINGS_STORAGE, injectionContext);
    injectionContext = new InjectionContext(0, injector);
  }

  public boolean isEnabled() {
    // Example: on SDK 26 with the flag off, no override and a BUILDING8 partner id, the result is
    // true. With any override set it is false, and below SDK 23 it is false whatever the flag
    // says.
    return Build.VERSION.SDK_INT >= 23 && (
        featureFlags.get().isEnabled("appmanager_neko_direct_v2") || isEnabledForPartner());
  }

  private boolean isEnabledForPartner() {
    // Make sure that no experiment controls the flag.
    if (featureFlags.get().getOverrideState("appmanager_neko_direct_v2") != TriState.UNSET) {
      return false;
    }

    final Optional<String> partnerId = factorySettingsStorage.get().getSettings().getPartnerId();
    // When factory settings hold no partner id, the partner fallback never enables the API.
    if (!partnerId.isPresent()) {
      return false;
    }

    final String normalizedPartnerId = PartnerId.normalize(partnerId.get());
    return PartnerId.BUILDING8.getId().equals(normalizedPartnerId);
  }
}
