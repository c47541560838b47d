/*
 * Adapts the battery stats reader into an app health metrics source named battery_usage_stats.
 * Each call reads fresh values into a new map of level percent, capacity, charge state and health.
 */
package com.facebook.oxygen.appmanager.apphealth.battery;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.apphealth.metrics.AppHealthMetrics;

import java.util.HashMap;
import java.util.Map;

/**
 * Gather stats on various battery metrics and store it in a hash map.
 */
public class BatteryAppHealthStats implements AppHealthMetrics {

  private final Provider<BatteryStatsReader> batteryReaderProvider;
  private InjectionContext injectionContext;

  public BatteryAppHealthStats(InjectionContext ictx) {
    batteryReaderProvider =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.BATTERY_STATS_READER_PROVIDER_ID, injectionContext);
    injectionContext = new InjectionContext(0, ictx);
  }

  /**
   * Returns a hash map of metrics of app health. Used for logging stats.
   */
  @Override
  public Map<String, ?> getMetrics() {
    Map<String, Object> metrics = new HashMap<>();
    // A level in [0, 1] is scaled to a whole percent by truncation, e.g. 0.857 becomes 85; the
    // reader's -1 for unknown becomes -100.
    metrics.put("battery_level_pct",
        (int) (batteryReaderProvider.get().getBatteryLevel() * 100));
    // Capacity is -1 when the reflective lookup fails; charge and health states are the raw
    // BatteryManager constants.
    metrics.put("battery_capacity_mah", batteryReaderProvider.get().getBatteryCapacity());
    metrics.put("battery_charge_state",
        batteryReaderProvider.get().getBatteryStatus());
    metrics.put("battery_health_state",
        batteryReaderProvider.get().getBatteryHealth());

    return metrics;
  }

  @Override
  public String getName() {
    return "battery_usage_stats";
  }

  /**
   * Factory for the injector; the scope is entered for construction and exited even on failure.
   */
  public static final BatteryAppHealthStats createInstance(InjectionContext ictx, Object o) {
    try {
      InjectorRegistry.enterScope(ictx);
      return new BatteryAppHealthStats(ictx);
    } finally {
      InjectorRegistry.exitScope();
    }
  }
}
