/*
 * Keeps, for each package name, the release with the highest versionCode among all those passed to
 * handleReleases, in a concurrent map held by one process-wide instance. getInstance builds that
 * instance once and resolves the feature flags provider from the application injector.
 */
package com.facebook.oxygen.appmanager.appupdate;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the latest release the server offered for each package of an update check, unless the
 * app update provider kill switch is on.
 */
public class AppUpdateManager {

  /**
   * Volatile so that the double-checked locking in getInstance never hands another thread a partly
   * built instance.
   */
  private static volatile AppUpdateManager instance;

  private final Provider<FeatureFlags> featureFlags;
  private final Map<String, ReleaseInfo> releases = new ConcurrentHashMap<>();

  public static final AppUpdateManager getInstance(InjectionContext injector, Object unused) {
    if (instance == null) {
      synchronized (AppUpdateManager.class) {
        if (instance == null) {
          instance = new AppUpdateManager(injector.getApplicationInjector());
        }
      }
    }
    return instance;
  }

  AppUpdateManager(InjectionContext injector) {
    featureFlags = InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS, injector);
  }

  public void handleReleases(List<ReleaseInfo> fetched) {
    // The flag is read on every call, so a batch that arrives while the kill switch is on is
    // dropped, not kept for later.
    if (featureFlags.get().isEnabled(AppUpdateKillSwitchProvider.killSwitchName)) {
      return;
    }
    for (ReleaseInfo release : fetched) {
      // A stored release is replaced only by a strictly higher versionCode: with 10 stored, an
      // offer of 12 replaces it, while an offer of 8 or 10 leaves 10 in place.
      releases.merge(release.packageName, release,
          (known, offered) -> known.versionCode < offered.versionCode ? offered : known);
    }
  }
}
