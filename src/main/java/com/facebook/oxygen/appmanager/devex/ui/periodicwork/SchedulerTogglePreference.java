/*
 * Offers a choice between automatic scheduler selection and forcing AlarmManager, stored as a
 * boolean under the force_alarm_manager key in shared preferences. Unlike the alarm interval and
 * trigger preferences, getValue reads the same key that setValue writes, giving false when it is
 * unset.
 */
package com.facebook.oxygen.appmanager.devex.ui.periodicwork;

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

public class SchedulerTogglePreference extends ListPreference {
  private Provider<SharedPreferences> sharedPreferences;

  public SchedulerTogglePreference(Context context) {
    super(context);
    sharedPreferences = InjectorRegistry.getLazy(BindingIds.BindingKeys.SHARED_PREFERENCES, getContext());

    setTitle("Toggle between Schedulers");
    setSummary("Toggle between API based, or Force AlarmManager scheduler\nCurrent: %s");
    setPersistent(false);
    populateEntries();
    super.setValue(getValue());
  }

  private void populateEntries() {
    // Keys are "false" and "true" from Boolean.toString, the same strings getValue returns, so the
    // current choice is found among the entry values.
    Map<String, String> entries = ImmutableMap.<String, String>builder()
        .put(Boolean.toString(false), "Auto (default)")
        .put(Boolean.toString(true), "Force AlarmManager")
        .build();

    List<String> entryValues = Lists.newArrayList();
    for (String key : entries.keySet()) {
      entryValues.add(key);
    }

    setEntries(entries.values().toArray(new String[] {}));
    setEntryValues(entryValues.toArray(new String[] {}));
  }

  @Override
  public void setValue(String value) {
    // Boolean.parseBoolean yields true only for "true", ignoring case, so any other string stores
    // false.
    super.setValue(value);

    sharedPreferences
        .get()
        .edit()
        .putBoolean("/oxygen/app_manager/periodicwork/force_alarm_manager", Boolean.parseBoolean(value))
        .apply();
  }

  @Override
  public String getValue() {
    return Boolean.toString(
        sharedPreferences.get().getBoolean("/oxygen/app_manager/periodicwork/force_alarm_manager", false));
  }
}
