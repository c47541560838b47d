/*
 * Dumps the platform HealthStats snapshot for this app's own uid. dump checks the OS level, gets a
 * Context through ServiceLocator and the system health service, then hands the snapshot to
 * dumpHealthStats. That method prints the data type and five sections in order: measurements,
 * measurement maps, timers, timer maps and nested stats. Each section is skipped when it has no
 * keys. resolveKeyName turns each int key into a readable name by scanning the static int fields
 * of the class named after the data type. Nested stats recurse back into dumpHealthStats, so the
 * indentation grows with depth.
 */
package com.facebook.oxygen.common.diagnostics.dump;

import com.facebook.bindings.BindingIds;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.health.HealthStats;
import android.os.health.SystemHealthManager;
import android.os.health.TimerStat;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/** Diagnostics source which dumps the health stats. */
public class HealthStatsSource implements Dumpable {
  /**
   * Child injection context built in the constructor; dump passes it to ServiceLocator to look up
   * the Context.
   */
  private InjectionContext $ul_mInjectionContext;

  /**
   * Returns a new instance on every call, wrapping the given context; the second argument is
   * unused.
   */
  public static final HealthStatsSource $ul_$xXXcom_facebook_oxygen_common_diagnostics_dump_HealthStatsSource$xXXFACTORY_METHOD(
      InjectionContext $ul_injectionContext, Object unused) {
    return new HealthStatsSource($ul_injectionContext);
  }

  public HealthStatsSource(InjectionContext $ul_injectionContext) {
    this.$ul_mInjectionContext = new InjectionContext(1, $ul_injectionContext);
  }

  @Override
  public String getLabel() {
    return "health-stats";
  }

  @Override
  public void dump(IndentingPrintStream output) {
    // SystemHealthManager and HealthStats only exist from API level 24 (N), so older devices get a
    // single notice line instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      output.println("NOT SUPPORTED ON THIS OS VERSION");
    } else {
      Context context =
          (Context)
              ServiceLocator.getInstance(
                  0, BindingIds.BindingKeys.CONTEXT, $ul_mInjectionContext);
      // getSystemService with "systemhealth" yields the SystemHealthManager; takeMyUidSnapshot
      // captures the stats for this app's uid at this moment.
      SystemHealthManager systemHealthManager =
          (SystemHealthManager) context.getSystemService("systemhealth");
      HealthStats stats = systemHealthManager.takeMyUidSnapshot();
      dumpHealthStats(output, stats);
    }
  }

  @TargetApi(Build.VERSION_CODES.N)
  private void dumpHealthStats(IndentingPrintStream output, HealthStats stats) {
    // The data type is printed and also passed to every section, because resolveKeyName needs it
    // to find the class that holds the key constants.
    String dataType = stats.getDataType();
    output.println("[type: " + dataType + "]");
    dumpMeasurements(output, stats, dataType);
    dumpMeasurementMaps(output, stats, dataType);
    dumpTimers(output, stats, dataType);
    dumpTimerMaps(output, stats, dataType);
    dumpStats(output, stats, dataType);
  }

  @TargetApi(Build.VERSION_CODES.N)
  private void dumpStats(IndentingPrintStream output, HealthStats stats, String dataType) {
    // Each key maps to named child HealthStats objects. Each child is printed under its name and
    // dumped recursively, four spaces deeper per level inside the section's two-space indent. The
    // recursion stops at children that have no stats keys.
    if (stats.getStatsKeyCount() > 0) {
      output.println("[stats]");
      output.increaseIndent(2);
      for (int i = 0; i < stats.getStatsKeyCount(); ++i) {
        int key = stats.getStatsKeyAt(i);
        String name = resolveKeyName(dataType, key);
        Map<String, HealthStats> statsMap = stats.getStats(key);
        output.println(name + ":");
        output.increaseIndent(4);
        for (Map.Entry<String, HealthStats> statsEntry : statsMap.entrySet()) {
          output.println(statsEntry.getKey() + ":");
          output.increaseIndent(4);
          // The child's own data type is read inside the recursive call, so its keys resolve
          // against its own constants class, which may differ from the parent's.
          dumpHealthStats(output, statsEntry.getValue());
          output.decreaseIndent(4);
        }
        output.decreaseIndent(4);
      }
      output.decreaseIndent(2);
    }
  }

  @TargetApi(Build.VERSION_CODES.N)
  private void dumpTimerMaps(IndentingPrintStream output, HealthStats stats, String dataType) {
    if (stats.getTimersKeyCount() > 0) {
      output.println("[timer maps]");
      output.increaseIndent(2);
      for (int i = 0; i < stats.getTimersKeyCount(); ++i) {
        int key = stats.getTimersKeyAt(i);
        String name = resolveKeyName(dataType, key);
        Map<String, TimerStat> timerMap = stats.getTimers(key);
        output.println(name + ":");
        output.increaseIndent(4);
        for (Map.Entry<String, TimerStat> timerEntry : timerMap.entrySet()) {
          output.println(timerEntry.getKey() + ":");
          output.increaseIndent(4);
          output.println("count = " + timerEntry.getValue().getCount());
          output.println("time = " + timerEntry.getValue().getTime());
          output.decreaseIndent(4);
        }
        output.decreaseIndent(4);
      }
      output.decreaseIndent(2);
    }
  }

  @TargetApi(Build.VERSION_CODES.N)
  private void dumpTimers(IndentingPrintStream output, HealthStats stats, String dataType) {
    if (stats.getTimerKeyCount() > 0) {
      output.println("[timers]");
      output.increaseIndent(2);
      for (int i = 0; i < stats.getTimerKeyCount(); ++i) {
        int key = stats.getTimerKeyAt(i);
        String name = resolveKeyName(dataType, key);
        TimerStat timerStat = stats.getTimer(key);
        output.println(name + ":");
        output.increaseIndent(4);
        output.println("count = " + timerStat.getCount());
        output.println("time = " + timerStat.getTime());
        output.decreaseIndent(4);
      }
      output.decreaseIndent(2);
    }
  }

  @TargetApi(Build.VERSION_CODES.N)
  private void dumpMeasurementMaps(
      IndentingPrintStream output, HealthStats stats, String dataType) {
    // Map form of measurements, read through the plural accessors. Each entry prints as name =
    // value beneath the resolved key name.
    if (stats.getMeasurementsKeyCount() > 0) {
      output.println("[measurement maps]");
      output.increaseIndent(2);
      for (int i = 0; i < stats.getMeasurementsKeyCount(); ++i) {
        int key = stats.getMeasurementsKeyAt(i);
        String name = resolveKeyName(dataType, key);
        Map<String, Long> measurementMap = stats.getMeasurements(key);
        output.println(name + ":");
        output.increaseIndent(4);
        for (Map.Entry<String, Long> measurementEntry : measurementMap.entrySet()) {
          output.println(measurementEntry.getKey() + " = " + measurementEntry.getValue());
        }
        output.decreaseIndent(4);
      }
      output.decreaseIndent(2);
    }
  }

  @TargetApi(Build.VERSION_CODES.N)
  private void dumpMeasurements(IndentingPrintStream output, HealthStats stats, String dataType) {
    // Single long values, one line per key. For example, key 7 with no matching constant and value
    // 42 prints "7 = 42".
    if (stats.getMeasurementKeyCount() > 0) {
      output.println("[measurements]");
      output.increaseIndent(2);
      for (int i = 0; i < stats.getMeasurementKeyCount(); ++i) {
        int key = stats.getMeasurementKeyAt(i);
        String name = resolveKeyName(dataType, key);
        Long measurement = stats.getMeasurement(key);
        output.println(name + " = " + measurement);
      }
      output.decreaseIndent(2);
    }
  }

  @TargetApi(Build.VERSION_CODES.N)
  private String resolveKeyName(String dataType, int key) {
    String sysHealthManagerPkg = SystemHealthManager.class.getPackage().getName();
    String className = sysHealthManagerPkg + "." + dataType;
    try {
      Class<?> dataTypeClass = Class.forName(className);
      Field[] dataTypeFields = dataTypeClass.getDeclaredFields();
      for (Field field : dataTypeFields) {
        // Only static int fields can hold key constants; field.get boxes the int value, which is
        // why the Integer cast below works.
        if (field.getType() == int.class && Modifier.isStatic(field.getModifiers())) {
          try {
            Object obj = field.get(null);
            Integer value = (Integer) obj;
            if (value != null && key == value.intValue()) {
              return field.getName() + " (" + key + ")";
            }
          } catch (Throwable error) {
            DebugLogger.error(
                "HealthStatsDiagnosticsSource", error, "Failed to get value for: %s", field.getName());
          }
        }
      }
    } catch (Throwable error) {
      DebugLogger.error(
          "HealthStatsDiagnosticsSource", error, "Failed to identify class for data type: %s", dataType);
    }
    return Integer.toString(key);
  }
}
