/*
 * Periodic task that logs freshness when the global flag is on. It visits every registered
 * Revertable whose own reporting is enabled and logs a FRESHNESS event with the whole days since
 * that source's last update. One instance is kept in a static volatile field and built lazily
 * under the class lock from the application injector. The flags, the revertables' state and the
 * clock are read on each run.
 */
package com.facebook.oxygen.appmanager.autorevert;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

import java.util.Set;

public class RevertableFreshnessReporter implements PeriodicWorkTask {
  private final Provider<FeatureFlags> flagMap;
  private final Set<Revertable> revertables;
  private final Provider<AutoRevertAnalyticsLogger> analyticsLogger;
  private final Provider<Clock> clock;
  private static volatile RevertableFreshnessReporter instance;
  private InjectionContext injectionContext;

  public static final RevertableFreshnessReporter create(
      InjectionContext injectionContext2, Object obj) {
    try {
      // The volatile field lets callers skip the lock once an instance exists. When obtain returns
      // null, nothing is constructed and the current field value is returned, which may still be
      // null.
      if (instance == null) {
        synchronized (RevertableFreshnessReporter.class) {
          PooledInjectionContext pooledInjectionContext = PooledInjectionContext.obtain(instance, injectionContext2);
          if (pooledInjectionContext != null) {
            try {
              // The instance is built against the application injector rather than the caller's
              // context.
              injectionContext2 = injectionContext2.getApplicationInjector();
              try {
                InjectorRegistry.enterScope(injectionContext2);
                instance = new RevertableFreshnessReporter(injectionContext2);
              } finally {
                InjectorRegistry.exitScope();
              }
            } finally {
              pooledInjectionContext.release();
            }
          }
        }
      }
      return instance;
    } catch (Throwable undeclared) {
      // rethrow lets any Throwable, checked or not, propagate unchanged without a throws clause on
      // create.
      throw rethrow(undeclared);
    }
  }

  public RevertableFreshnessReporter(InjectionContext context) {
    this.flagMap = InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS, injectionContext);
    this.revertables = InjectorRegistry.<Revertable>getSet(BindingIds.BindingKeys.REVERTABLES_ID, injectionContext);
    this.analyticsLogger = InjectorRegistry.getProvider(BindingIds.BindingKeys.AUTO_REVERT_LOGGER_ID, injectionContext);
    this.clock = InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK_ID, injectionContext);
    injectionContext = new InjectionContext(0, context);
  }

  @Override
  public void run() {
    if (flagMap.get().isEnabled("appmanager_revertables_freshness_reporting")) {
      for (Revertable revertable : revertables) {
        if (revertable.isReportEnabled()) {
          reportFreshness(revertable.getType(), revertable.getLastUpdateTime());
        }
      }
    }
  }

  private void reportFreshness(AutoRevertAnalyticsLogger.AutoRevertEvents.RevertableType revertableType, long lastUpdateTime) {
    long daysSinceUpdate = -1;
    // Example: a last update 3.5 days ago gives 302,400,000 ms, which integer division turns into
    // 3. The -1 value skips the arithmetic and is logged as -1 days.
    if (lastUpdateTime != -1) {
      // 86400000 milliseconds per day
      daysSinceUpdate = (this.clock.get().now() - lastUpdateTime) / 86400000L;
    }
    this.analyticsLogger.get().logEvent(AutoRevertAnalyticsLogger.AutoRevertEvents.EventType.FRESHNESS, revertableType, daysSinceUpdate,
        AutoRevertAnalyticsLogger.AutoRevertEvents.CountType.DAYS_SINCE_UPDATE, null, null, null);
  }

  @Override
  public String getName() {
    return "RevertableFreshnessReporter";
  }

  /**
   * The unchecked cast to T makes the compiler treat the throw as unchecked, and the
   * RuntimeException return type lets callers write throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
