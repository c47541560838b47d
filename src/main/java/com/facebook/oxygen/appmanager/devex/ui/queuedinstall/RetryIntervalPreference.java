/*
 * A list preference for the install queue's retry interval in milliseconds, stored in the queue
 * rather than in SharedPreferences. It offers seven fixed intervals, from one second to one hour.
 */
package com.facebook.oxygen.appmanager.devex.ui.queuedinstall;

import android.content.Context;
import android.preference.ListPreference;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.installqueue.InstallQueueManager;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class RetryIntervalPreference extends ListPreference {
    private final Provider<InstallQueueManager> installQueue =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.INSTALL_QUEUE_MANAGER);

    public RetryIntervalPreference(final Context context) {
        super(context);

        setTitle("Retry Interval");
        setSummary("How often to retry the queued installs.\nCurrent: %s");
        setPersistent(false);
        populateEntries();
        // This shows the queue's current interval without calling the override, which would write
        // it back.
        super.setValue(getValue());
    }

    private void populateEntries() {
        // ImmutableMap keeps insertion order, so keys and values line up by index, shortest first.
        // For example, 1800000 ms is the 30-minute entry.
        Map<Long, String> pairs =
                ImmutableMap.<Long, String>builder()
                        .put(1000L, "Every second")
                        .put(5000L, "Every 5 seconds")
                        .put(30000L, "Every 30 seconds")
                        .put(60000L, "Every minute")
                        .put(300000L, "Every 5 minutes")
                        .put(1800000L, "Every 30 minutes (default)")
                        .put(3600000L, "Every hour")
                        .build();

        List<String> keys = Lists.newArrayList();
        for (long key: pairs.keySet()) {
            keys.add(Long.toString(key));
        }

        setEntries(pairs.values().toArray(new String[0]));
        setEntryValues(keys.toArray(new String[0]));
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);

        // Every entry value comes from Long.toString, so parseLong succeeds for any chosen entry.
        installQueue.get().setRetryInterval(Long.parseLong(value));
    }

    @Override
    public String getValue() {
        // The value is read live from the queue on each call.
        return Long.toString(installQueue.get().getRetryInterval());
    }
}
