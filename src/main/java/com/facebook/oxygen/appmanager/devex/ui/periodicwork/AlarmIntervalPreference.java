/*
 * Shows a list of alarm intervals in milliseconds, from one minute to one day, and writes the
 * chosen interval into shared preferences under the periodic work alarm interval key. The current
 * selection is read back from the PeriodicWorkExecutor, not from the preference itself, and
 * setPersistent(false) keeps ListPreference from storing its own copy.
 */
package com.facebook.oxygen.appmanager.devex.ui.periodicwork;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkExecutor;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class AlarmIntervalPreference extends ListPreference {
  private Provider<SharedPreferences> sharedPreferences;
  private Provider<PeriodicWorkExecutor> workScheduler;

  public AlarmIntervalPreference(Context context) {
    super(context);
    sharedPreferences = InjectorRegistry.getLazy(BindingIds.BindingKeys.SHARED_PREFERENCES, getContext());
    workScheduler = InjectorRegistry.getLazy(BindingIds.BindingKeys.PERIODIC_WORK_EXECUTOR_ID, getContext());
    setTitle("Alarm Scheduler Interval");
    setSummary("How often the app tries to run periodic work based on AlarmManager\nCurrent: %s");
    setPersistent(false);
    populateEntries();
    // Calls the superclass setter so the shown choice is seeded from the executor without the
    // override writing it back to shared preferences.
    super.setValue(getValue());
  }

  /**
   * ImmutableMap keeps insertion order, so labels and entry values stay paired by index; for
   * example, index 0 pairs "Every Minute" with "60000".
   */
  private void populateEntries() {
    Map<Long, String> entries = ImmutableMap.<Long, String>builder()
        .put(60000L, "Every Minute")
        .put(180000L, "Every 3 Minutes")
        .put(900000L, "Every 15 Minutes")
        .put(1800000L, "Every 30 Minutes")
        .put(3600000L, "Every hour")
        .put(21600000L, "Every 6 hours")
        .put(43200000L, "Every 12 hours")
        .put(86400000L, "Every day")
        .build();

    List<String> entryValues = Lists.newArrayList();
    for (Long key : entries.keySet()) {
      entryValues.add(Long.toString(key));
    }

    setEntries(entries.values().toArray(new String[] {}));
    setEntryValues(entryValues.toArray(new String[] {}));
  }

  @Override
  public void setValue(String value) {
    super.setValue(value);

    sharedPreferences.get().edit().putLong("/oxygen/app_manager/periodicwork/alarm_interval",
        Long.parseLong(value)).apply();
  }

  @Override
  public String getValue() {
    return Long.toString(workScheduler.get().getAlarmInterval());
  }
}
