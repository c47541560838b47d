/*
 * Collects metrics from every registered app health source into one analytics event on the app
 * health status table. A lazily created singleton holds providers for the logger, feature flags
 * and clock, plus the injected set of sources. reportAppHealth builds a single event and skips all
 * work when the flag is off or the event is not sampled. Otherwise it adds one nested map per
 * source, records how long collection took, and logs once.
 */
package com.facebook.oxygen.appmanager.apphealth.analytics;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.analytics2.logger.EventType;
import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.crudolib.params.StatsBuilder;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.apphealth.metrics.AppHealthMetrics;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

import java.util.Map;
import java.util.Set;

/**
 * Class that given a set of app health stat reporters, fetches the stats from the reporters
 * then logs them to analytics in a key-value format.
 */
public class AppHealthReporter {

  private static final EventType statusLogTable =
      EventType.create("apphealth", "oxygen_apphealth_status");

  /**
   * Creates the singleton on first call, built under the application-level injector inside an
   * entered scope; the pooled context is released afterward. If obtain returns null, nothing is
   * built here and the current field value is returned.
   */
  public static final AppHealthReporter getInstance(InjectionContext ictx, Object o) {
    if (instance == null) {
      synchronized (AppHealthReporter.class) {
        PooledInjectionContext $ic;
        $ic = PooledInjectionContext.obtain(instance, ictx);
        if ($ic != null) {
          try {
            ictx = ictx.getApplicationInjector();
            try {
              InjectorRegistry.enterScope(ictx);
              instance = new AppHealthReporter(ictx);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            $ic.release();
          }
        }
      }
    }
    return instance;
  }

  private final Provider<AnalyticsLogger> loggerProvider;
  private final Provider<FeatureFlags> gatekeepersProvider;
  private final Set<AppHealthMetrics> reporters;
  private final Provider<Clock> clockProvider;
  private InjectionContext injectionContext;

  private static volatile AppHealthReporter instance;

  public AppHealthReporter(InjectionContext ictx) {
    loggerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ANALYTICS_LOGGER_PROVIDER_ID, injectionContext);
    gatekeepersProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS_PROVIDER_ID, injectionContext);
    reporters = InjectorRegistry.getSet(BindingIds.BindingKeys.APP_HEALTH_METRICS_SET_ID, injectionContext);
    clockProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK_PROVIDER_ID, injectionContext);
    injectionContext = new InjectionContext(0, ictx);
  }

  /**
   * Fetches stats from the set of AppHealthStatReporters then logs it to analytics in a
   * key-value format.
   */
  public void reportAppHealth() {
    // The event builder is created before the checks because the sampling decision is read from
    // it.
    final EventBuilder logger = loggerProvider.get().log(statusLogTable);

    if (!isAnalyticsEnabled() || !logger.isSampled()) {
      return;
    }

    // The start time is taken only after both checks pass, so unsampled calls never read the
    // clock.
    long start_time = clockProvider.get().now();

    for (AppHealthMetrics healthMetrics : reporters) {
      reportMetrics(logger, healthMetrics.getName(), healthMetrics.getMetrics());
    }

    // Elapsed milliseconds cover only metric gathering; for example, clock readings of 1,000 and
    // 1,045 give 45.
    logger.addParam("time_elapsed_ms", Long.valueOf(clockProvider.get().now() - start_time));
    logger.log();
  }

  private void reportMetrics(EventBuilder logger, String identifier,
                             Map<String, ?> metrics) {
    // A source with no metrics adds no nested map, so the event carries keys only for non-empty
    // sources.
    if (metrics.isEmpty()) {
      return;
    }

    // Each source gets its own map inside the event params, keyed by the source's name, e.g.
    // battery_usage_stats.
    StatsBuilder statsBuilder = logger.getParams().addMap(identifier);
    for (Map.Entry<String, ?> entry : metrics.entrySet()) {
      // Every value is stored as its toString form, so each value in the map must be non-null.
      statsBuilder.put(entry.getKey(), entry.getValue().toString());
    }
  }

  private boolean isAnalyticsEnabled() {
    return gatekeepersProvider.get().isEnabled("appmanager_apphealth_analytics_switch");
  }
}
