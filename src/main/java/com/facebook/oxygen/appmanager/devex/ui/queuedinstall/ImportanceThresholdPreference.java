/*
 * A list preference whose value lives in the install queue rather than in SharedPreferences. Its
 * entries are the importance thresholds in ascending order, each labelled by ProcessImportance.
 * Choosing an entry passes the number to setImportanceThreshold.
 */
package com.facebook.oxygen.appmanager.devex.ui.queuedinstall;

import android.content.Context;
import android.preference.ListPreference;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.installqueue.InstallQueueManager;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class ImportanceThresholdPreference extends ListPreference {
    private final Provider<InstallQueueManager> installQueue =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.INSTALL_QUEUE_MANAGER);
    /**
     * The field initializer runs after super(context), so getContext() is usable here.
     */
    private Provider<ProcessImportance> importanceMapper =
            InjectorRegistry.getLazy(BindingIds.BindingKeys.PROCESS_IMPORTANCE_ID, getContext());

    public ImportanceThresholdPreference(final Context context) {
        super(context);

        setTitle("Process Importance Threshold");
        setSummary("Threshold for live processes to suspend the updates.\nCurrent: %s");
        setPersistent(false);
        populateEntries();
        // super.setValue shows the queue's current threshold without going through the override,
        // which would write the same value back to the queue.
        super.setValue(getValue());
    }

    private void populateEntries() {
        List<Integer> thresholds = Lists.newArrayList(importanceMapper.get().getThresholds());
        // The thresholds come from a map's key set, so sorting puts the entries in ascending
        // numeric order.
        Collections.sort(thresholds);
        List<String> pairs = Lists.newArrayList();
        List<String> labels = Lists.newArrayList();
        for (int threshold: thresholds) {
            pairs.add(Integer.toString(threshold));
            // Each threshold is itself a key, so its label has the "name (value)" form, for
            // example "foreground (100)".
            labels.add(importanceMapper.get().describeImportance(threshold));
        }

        setEntries(labels.toArray(new String[0]));
        setEntryValues(pairs.toArray(new String[0]));
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);

        // Every entry value comes from Integer.toString, so parseInt succeeds for any chosen
        // entry.
        installQueue.get().setImportanceThreshold(Integer.parseInt(value));
    }

    @Override
    public String getValue() {
        // The value is read live from the queue on each call, not from a stored preference.
        return Integer.toString(installQueue.get().getImportanceThreshold());
    }
}
