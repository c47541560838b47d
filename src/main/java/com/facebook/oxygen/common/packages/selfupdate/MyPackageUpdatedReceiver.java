/*
 * Reacts to the current package being replaced by queuing one event on the self update worker.
 * prepare resolves providers for the worker and the intent logger from the context. handleIntent
 * logs the intent and then calls enqueueEvent, which does not take the intent.
 */
package com.facebook.oxygen.common.packages.selfupdate;

import android.content.Context;
import android.content.Intent;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.facebook.oxygen.common.debug.IntentLogger;
import com.google.common.collect.ImmutableSet;

/**
 * Receiver for the package replaced event of the current package. The event is handed to
 * {@link MyPackageReplacedWorker}.
 */
public class MyPackageUpdatedReceiver extends StaticBroadcastReceiver {
  private Provider<MyPackageReplacedWorker> workerProvider;
  private Provider<IntentLogger> debugLogger;

  @Override
  protected void prepare(Context context) {
    workerProvider =
        InjectorRegistry.getProvider(SelfUpdateModule.SelfUpdateIds.workerId, context);
    debugLogger = InjectorRegistry.getProvider(BindingIds.BindingKeys.INTENT_LOGGER, context);
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder builder) {
    return builder.addAction(Intent.ACTION_MY_PACKAGE_REPLACED).build();
  }

  @Override
  protected void handleIntent(Intent intent) {
    this.debugLogger.get()
        .logIntentVerbose("MyPackageUpdatedReceiver", intent, "onReceive()", intent);
    // Only the fact of the broadcast is passed on: the worker queues a fresh empty intent, so
    // nothing from the received intent reaches the listeners.
    workerProvider.get().enqueueEvent();
  }
}
