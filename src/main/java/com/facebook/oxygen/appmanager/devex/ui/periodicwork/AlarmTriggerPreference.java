/*
 * Shows a list of delays in milliseconds, from one second to fifteen minutes, and writes the
 * chosen delay into shared preferences under the alarm trigger key. The current selection comes
 * from the PeriodicWorkExecutor, not from the preference itself, and setPersistent(false) keeps
 * ListPreference from storing its own copy.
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

public class AlarmTriggerPreference extends ListPreference {
  private Provider<SharedPreferences> sharedPreferences;
  private Provider<PeriodicWorkExecutor> workScheduler;

  public AlarmTriggerPreference(Context context) {
    super(context);
    sharedPreferences = InjectorRegistry.getLazy(BindingIds.BindingKeys.SHARED_PREFERENCES, getContext());
    workScheduler = InjectorRegistry.getLazy(BindingIds.BindingKeys.PERIODIC_WORK_EXECUTOR_ID, getContext());
    setTitle("Alarm Scheduler Trigger");
    setSummary(
        "How much delay before periodic work starts after scheduled if based on AlarmManager\nCurrent: %s");
    setPersistent(false);
    populateEntries();
    // Uses the superclass setter so the shown choice is seeded from the executor without the
    // override writing it to shared preferences.
    super.setValue(getValue());
  }

  private void populateEntries() {
    Map<Long, String> entries = ImmutableMap.<Long, String>builder()
        .put(1000L, "1 Second")
        .put(10000L, "10 Seconds")
        .put(15000L, "15 Seconds")
        .put(30000L, "30 Seconds")
        .put(60000L, "1 Minute")
        .put(180000L, "3 Minutes")
        .put(600000L, "10 Minutes")
        .put(900000L, "15 Minutes")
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

    // Long.parseLong accepts the entry values built in populateEntries, such as "15000" for 15
    // seconds; a non-numeric string would throw NumberFormatException before anything is written.
    sharedPreferences.get().edit().putLong("/oxygen/app_manager/periodicwork/alarm_trigger_at",
        Long.parseLong(value)).apply();
  }

  @Override
  public String getValue() {
    return Long.toString(workScheduler.get().getAlarmTriggerAt());
  }
}
