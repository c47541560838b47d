/*
 * Presents the gatekeeper flags as a Revertable. It reports the GKs type, turns reporting on
 * through the appmanager_report_gk_freshness flag, and gives the flags' last sync time as its last
 * update time. Each method reads the current FeatureFlags from the provider, so its result follows
 * the latest flag state.
 */
package com.facebook.oxygen.appmanager.autorevert;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

public class GatekeeperRevertable implements Revertable {
  private static final AutoRevertAnalyticsLogger.AutoRevertEvents.RevertableType revertableType =
      AutoRevertAnalyticsLogger.AutoRevertEvents.RevertableType.GKs;
  private final Provider<FeatureFlags> flagMap;
  private InjectionContext injectionContext;

  public static final GatekeeperRevertable create(
      InjectionContext injectionContext2, Object obj) {
    try {
      InjectorRegistry.enterScope(injectionContext2);
      return new GatekeeperRevertable(injectionContext2);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public GatekeeperRevertable(InjectionContext context) {
    this.flagMap = InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS, injectionContext);
    injectionContext = new InjectionContext(0, context);
  }

  @Override
  public AutoRevertAnalyticsLogger.AutoRevertEvents.RevertableType getType() {
    return revertableType;
  }

  @Override
  public boolean isReportEnabled() {
    return flagMap.get().isEnabled("appmanager_report_gk_freshness");
  }

  // A fetch time of 0 means the flags were never updated.
  @Override
  public long getLastUpdateTime() {
    // Example: a sync timestamp of 0 yields -1, the value RevertableFreshnessReporter treats as no
    // update; any other timestamp is passed through unchanged, and the provider is consulted
    // twice.
    return flagMap.get().getLastSyncTimestamp() == 0 ? -1 : flagMap.get().getLastSyncTimestamp();
  }
}
