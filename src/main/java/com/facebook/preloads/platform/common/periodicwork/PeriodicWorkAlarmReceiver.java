/*
 * Receives each periodic work alarm broadcast. It looks up the alarm worker through the injector
 * with the receiver's context and hands it the intent, whose action was set when the alarm was
 * scheduled.
 */
package com.facebook.preloads.platform.common.periodicwork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;

/**
 * Hands the periodic work alarms to {@link PeriodicWorkAlarmWorker}.
 */
public class PeriodicWorkAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PeriodicWorkAlarmWorker worker =
                InjectorRegistry.getInstance(BindingKeys.PERIODIC_WORK_ALARM_WORKER_ID, context);
        worker.dispatchWork(intent);
    }
}
