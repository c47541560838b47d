/*
 * Forwards each broadcast this receiver gets to the PeriodicWorkGuardWorker that the injector
 * gives for its context; the worker decides what the Intent means.
 */
package com.facebook.preloads.platform.common.periodicwork;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;

/**
 * Hands the guard alarms to {@link PeriodicWorkGuardWorker}.
 */
public class PeriodicWorkGuardReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Looked up on every broadcast, since this receiver keeps no fields.
        PeriodicWorkGuardWorker worker =
                InjectorRegistry.getInstance(BindingKeys.PERIODIC_WORK_GUARD_WORKER_ID, context);
        worker.dispatchWork(intent);
    }
}
