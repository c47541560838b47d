/*
 * List preference whose entries are interval labels and whose values are millisecond counts.
 * Instead of using the preference's own persistence, it overrides getValue and setValue to read
 * and write a long in injected SharedPreferences under "/shared/periodic/retryinterval". If
 * nothing is stored, the read falls back to one day.
 */
package com.facebook.oxygen.appmanager.devex.ui.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Preference that allows the specification of the periodic event interval.
 */
public class PeriodicEventIntervalPreference extends ListPreference {
  /**
   * Field initializers run after super(context), so getContext() already returns the constructor's
   * context here.
   */
  private Provider<SharedPreferences> sharedPreferences =
      InjectorRegistry.getLazy(
          BindingIds.BindingKeys.SHARED_PREFERENCES, getContext());

  public PeriodicEventIntervalPreference(Context context) {
    super(context);
    setTitle("Periodic Event Interval");
    // A ListPreference replaces "%s" in its summary with the label of the current entry.
    setSummary("How often the app tries to send periodic analytics.\n" +
               "Current: %s");
    setPersistent(false);

    populateIntervalEntries();
    // getValue returns the stored interval, or "86400000" if none is stored. Passing it to the
    // superclass gives the list a non-null selection, and the override also writes it back to
    // storage.
    super.setValue(getValue()); // Ensure we don't init with a null value
  }

  private void populateIntervalEntries() {
    // ImmutableMap keeps insertion order, so the label array and the value array line up by index.
    // For example, index 1 pairs "Every 30 Seconds" with "30000".
    Map<Long, String> entries = ImmutableMap.<Long, String>builder()
        .put(1000L, "Every Second")
        .put(1000L * 30, "Every 30 Seconds")
        .put(1000L * 60 * 15, "Every 15 Minutes")
        .put(1000L * 60 * 30, "Every 30 Minutes")
        .put(1000L * 60 * 60, "Every hour")
        .put(1000L * 60 * 60 * 6, "Every 6 hours")
        .put(1000L * 60 * 60 * 12, "Every 12 hours")
        .put(1000L * 60 * 60 * 24, "Every day")
        .build();

    List<String> intervals = Lists.newArrayList();
    for (long interval : entries.keySet()) {
      intervals.add(Long.toString(interval));
    }

    setEntries(entries.values().toArray(new String[0]));
    setEntryValues(intervals.toArray(new String[0]));
  }

  @Override
  public void setValue(String value) {
    super.setValue(value);

    // Values arrive as numeric strings from the entry list; Long.parseLong turns "900000" into 15
    // minutes in milliseconds.
    sharedPreferences.get()
        .edit()
        .putLong(
            "/shared/periodic/retryinterval",
            Long.parseLong(value))
        .apply();
  }

  @Override
  public String getValue() {
    // The default 1000 * 60 * 60 * 24 is 86400000 ms, which is the "Every day" entry.
    return Long.toString(
        sharedPreferences.get().getLong(
            "/shared/periodic/retryinterval",
            1000L * 60 * 60 * 24));
  }
}
