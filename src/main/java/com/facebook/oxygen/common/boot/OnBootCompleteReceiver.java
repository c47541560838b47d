/*
 * Receives the boot-completed broadcast, logs the intent and asks the boot worker to queue a run
 * of the boot listeners. prepare fills both provider fields, and handleIntent dereferences them,
 * so prepare has to run before handleIntent.
 */
package com.facebook.oxygen.common.boot;

import android.content.Context;
import android.content.Intent;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.facebook.oxygen.common.debug.IntentLogger;
import com.google.common.collect.ImmutableSet;

/**
 * Captures the device boot completed event and hands it to the {@link BootCompleteWorker}.
 */
public class OnBootCompleteReceiver extends StaticBroadcastReceiver {
    private Provider<IntentLogger> loggerProvider;
    private Provider<BootCompleteWorker> bootWorkerProvider;

    @Override
    protected void prepare(Context context) {
        loggerProvider = InjectorRegistry.getProvider(BindingKeys.INTENT_LOGGER, context);
        // Same binding id as BootModule.BootIds.bootWorkerId, so this resolves the worker that
        // BootCompleteWorker's provider describes.
        bootWorkerProvider = InjectorRegistry.getProvider(BindingKeys.BOOT_COMPLETE_WORKER_ID, context);
    }

    @Override
    protected ImmutableSet<String> declareActions(ActionsBuilder actions) {
        // ACTION_BOOT_COMPLETED is the only action declared, so handleIntent sees no other
        // broadcasts.
        return actions.addAction(Intent.ACTION_BOOT_COMPLETED).build();
    }

    @Override
    protected void handleIntent(Intent intent) {
        // The intent is logged before the worker is triggered, so a boot broadcast shows in the
        // logs even if queuing fails.
        loggerProvider.get().logIntentVerbose("OnBootCompleteReceiver", intent, "onReceive()");

        // Queue a worker to fulfill this request
        bootWorkerProvider.get().triggerBootComplete();
    }
}
