package com.facebook.oxygen.appmanager.thirdparty.settings;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.common.build.DebugFlags;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

/**
 * Data store for state configurations related to third-party app management
 */
public class ThirdPartySettingsStore {
  private static final String THIRD_PARTY_UPDATES_PREF =
      "/oxygen/app_manager/thirdpartysettings/enable_third_party_updates";

  private final Provider<PackageManager> packageManager;
  private final Provider<SharedPreferences> preferences;
  private final Provider<FeatureFlags> switchFlags;
  private InjectionContext injectionContext;

  public static final ThirdPartySettingsStore create(
      InjectionContext injectionContext2, Object requestingClass) {
    try {
      InjectorRegistry.enterScope(injectionContext2);
      return new ThirdPartySettingsStore(injectionContext2);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ThirdPartySettingsStore(InjectionContext injectionContext2) {
    injectionContext = new InjectionContext(0, injectionContext2);
    packageManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, this.injectionContext);
    preferences = InjectorRegistry.getLazy(BindingIds.BindingKeys.SHARED_PREFERENCES, this.injectionContext);
    switchFlags = InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS_ID, this.injectionContext);
  }

  /**
   * Determine whether third-party updates management is enabled.  This combines the availability
   * check and the user setting.
   */
  public boolean isThirdPartyUpdatesEnabled() {
    if (!isAvailable()) {
      return false;
    }

    return preferences.get().getBoolean(THIRD_PARTY_UPDATES_PREF, true);
  }

  /**
   * Set third-party updates management as enabled/disabled on the system
   *
   * @return whether the update was successful.
   */
  public boolean setThirdPartyUpdatesEnabled(boolean enabled) {
    if (!isAvailable()) {
      return false;
    }

    preferences.get().edit().putBoolean(THIRD_PARTY_UPDATES_PREF, enabled).commit();
    return true;
  }

  /**
   * Whether the setting is supported by this version of App Manager.
   *
   * This combines version numbers and gatekeeper flag checks.
   */
  public boolean isAvailable() {
    return isVersionSupported()
        && switchFlags.get().isEnabled("appmanager_third_party_updates_switch");
  }

  private boolean isVersionSupported() {
    try {
      String packageName = DebugFlags.getPackageName();
      PackageInfo packageInfo = packageManager.get().getPackageInfo(packageName, 0);
      if (DebugFlags.isDebugBuild() || packageInfo.versionCode > 65682900) {
        return true;
      }
      return false;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
}
