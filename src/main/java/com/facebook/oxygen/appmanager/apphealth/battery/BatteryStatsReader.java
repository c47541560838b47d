/*
 * Reads battery level, charge status and health from the sticky battery-changed broadcast, and
 * reads capacity through reflection on a hidden platform class. The first read registers an inner
 * receiver, which returns the current sticky intent and then keeps replacing the cached intent as
 * new broadcasts arrive. Later reads therefore see the latest state without registering again. A
 * lazily created singleton shares this cache across callers, and each getter returns its
 * documented unknown value when no intent is available.
 */
package com.facebook.oxygen.appmanager.apphealth.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.broadcast.DynamicBroadcastReceiver;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.collect.ImmutableList;

/**
 * Class that reads the battery level, health, charge status and other information
 * from the system.
 */
public class BatteryStatsReader {

  private static final String logTag = "com.facebook.oxygen.appmanager.apphealth.b.a";
  private static final IntentFilter batteryFilter =
      new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

  /**
   * Creates the shared instance on first call under the application-level injector; if the pooled
   * context cannot be obtained, the current field value is returned unchanged.
   */
  public static final BatteryStatsReader getInstance(InjectionContext ictx, Object o) {
    if (instance == null) {
      synchronized (BatteryStatsReader.class) {
        PooledInjectionContext $ic;
        $ic = PooledInjectionContext.obtain(instance, ictx);
        if ($ic != null) {
          try {
            ictx = ictx.getApplicationInjector();
            try {
              InjectorRegistry.enterScope(ictx);
              instance = new BatteryStatsReader(ictx);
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

  /**
   * Keeps lastBatteryIntent current once registered; its only filter is the battery-changed
   * action.
   */
  private class BatteryChangeReceiver extends DynamicBroadcastReceiver {
    @Override
    protected ImmutableList<IntentFilter> createIntentFilters() {
      return ImmutableList.of(BatteryStatsReader.batteryFilter);
    }

    @Override
    protected void handleIntent(Context context, Intent intent) {
      lastBatteryIntent = intent;
    }
  }

  private final Provider<Context> contextProvider;
  private final Provider<ErrorLogger> errorReporterProvider;
  private InjectionContext injectionContext;
  private final BatteryChangeReceiver batteryReceiver;
  /**
   * Null until the first read; afterwards it holds the newest battery broadcast, written both by
   * the receiver and by getBatteryIntent.
   */
  private Intent lastBatteryIntent;

  private static volatile BatteryStatsReader instance;

  public BatteryStatsReader(InjectionContext ictx) {
    contextProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, injectionContext);
    errorReporterProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
    injectionContext = new InjectionContext(0, ictx);
    batteryReceiver = new BatteryChangeReceiver();
  }

  /**
   * Returns battery level in range [0, 1] or -1 if unable to get battery level.
   */
  public float getBatteryLevel(){
    Intent batteryIntent = getBatteryIntent();
    if (batteryIntent == null) {
      return -1;
    }

    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

    // If either extra is missing it keeps its -1 default, which is reported as unknown.
    if (level < 0 || scale < 0) {
      return -1;
    }

    // Float division gives the fraction, e.g. level 85 and scale 100 give 0.85.
    return level / (float) scale;
  }

  /**
   * Returns the battery charge status defined in BatteryManager. Returns
   * BATTERY_STATUS_UNKNOWN if unable to get battery status.
   */
  public int getBatteryStatus() {
    Intent batteryIntent = getBatteryIntent();
    if (batteryIntent == null) {
      return BatteryManager.BATTERY_STATUS_UNKNOWN;
    }

    // An intent without the status extra yields the unknown constant, the same as having no
    // intent.
    return batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS,
        BatteryManager.BATTERY_STATUS_UNKNOWN);
  }

  /**
   * Returns the battery health defined in BatteryManager. Returns
   * BATTERY_HEALTH_UNKNOWN if unable to get battery health.
   */
  public int getBatteryHealth() {
    Intent batteryIntent = getBatteryIntent();
    if (batteryIntent == null) {
      return BatteryManager.BATTERY_HEALTH_UNKNOWN;
    }

    return batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH,
        BatteryManager.BATTERY_HEALTH_UNKNOWN);
  }

  /**
   * Returns the cached intent when present. Otherwise it registers the receiver, which returns the
   * current sticky battery intent or null if none exists. A null result leaves the cache empty, so
   * the next read registers again.
   */
  private Intent getBatteryIntent() {
    if (lastBatteryIntent != null) {
      return lastBatteryIntent;
    }

    lastBatteryIntent = contextProvider.get().registerReceiver(batteryReceiver, batteryFilter);
    return lastBatteryIntent;
  }

  /**
   * Returns the battery max capacity of the device in mAh. Returns -1 if we fail
   * to produce a reflection that accesses hidden classes.
   */
  public int getBatteryCapacity() {
    // Builds a PowerProfile through its Context constructor; any reflection or access failure
    // lands in the catch below.
    try {
      final Object powerProfile = Class.forName("com.android.internal.os.PowerProfile")
          .getConstructor(Context.class)
          .newInstance(contextProvider.get());

      // getAveragePower returns a boxed Double that is unboxed and truncated to whole mAh, e.g.
      // 3000.0 becomes 3000.
      return (int) (double) Class.forName("com.android.internal.os.PowerProfile")
          .getMethod("getAveragePower", String.class)
          .invoke(powerProfile, "battery.capacity");
    } catch (Throwable e) {
      // Failures are logged under the class's tag and reported as -1 rather than thrown.
      errorReporterProvider.get().logError(logTag, e);
    }
    return -1;
  }
}
