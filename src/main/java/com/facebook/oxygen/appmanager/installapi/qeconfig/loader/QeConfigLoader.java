/*
 * Mirrors one gatekeeper into the enabled state of the OxInstallApiQeFlag component, where
 * InstallApiGate reads it through the package manager. isRefreshNeeded compares the sync time
 * recorded at the last refresh with the feature flags' current one. refresh writes the component
 * state and then records the sync time it read.
 */
package com.facebook.oxygen.appmanager.installapi.qeconfig.loader;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.installapi.qeconfig.OxInstallApiQeFlag;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

/**
 * Keeps the OxInstallApiQeFlag component in step with the "oxinstallapi_enabled" gatekeeper. A
 * refresh is needed whenever the gatekeepers synced since the flag was last written.
 */
public class QeConfigLoader {
  static final String GATEKEEPER = "oxinstallapi_enabled";
  /**
   * Marks that no refresh has run on this object, so the first check asks for one.
   */
  private static final long NEVER = -1L;

  private final Context context;
  private final Provider<FeatureFlags> featureFlags;
  /**
   * Volatile, so a value written by refresh on one thread is seen by a check on another.
   */
  private volatile long loadedSyncTimestamp = NEVER;

  public static final QeConfigLoader create(InjectionContext injector, Object unused) {
    return new QeConfigLoader(
        ContextProviders.getApplicationContext(injector),
        InjectorRegistry.<FeatureFlags>getProvider(BindingIds.BindingKeys.FEATURE_FLAGS, injector));
  }

  public QeConfigLoader(Context context, Provider<FeatureFlags> featureFlags) {
    this.context = context;
    this.featureFlags = featureFlags;
  }

  public boolean isRefreshNeeded() {
    // Example: after a refresh that read sync time 500, no refresh is needed while the flags
    // report 500, and one is needed once they report 600.
    return loadedSyncTimestamp == NEVER
        || loadedSyncTimestamp != featureFlags.get().getLastSyncTimestamp();
  }

  public void refresh() {
    FeatureFlags flags = featureFlags.get();
    // Read before the gatekeeper, so a sync that lands between the two reads leaves the older time
    // recorded and the next check refreshes again.
    long syncTimestamp = flags.getLastSyncTimestamp();
    // Gatekeeper off writes DEFAULT, not DISABLED, which returns the component to its manifest
    // state; DONT_KILL_APP keeps this process alive through the change.
    context.getPackageManager().setComponentEnabledSetting(
        new ComponentName(context, OxInstallApiQeFlag.class),
        flags.isEnabled(GATEKEEPER)
            ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
        PackageManager.DONT_KILL_APP);
    loadedSyncTimestamp = syncTimestamp;
  }
}
