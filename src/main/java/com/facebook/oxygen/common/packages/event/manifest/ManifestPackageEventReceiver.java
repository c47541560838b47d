/*
 * Listens for packages being added, replaced or fully removed, and moves each matching intent off
 * the receiver onto a job queue. prepare resolves two providers from the context, and
 * declareActions fixes the three actions. handleIntent logs the intent verbosely and then enqueues
 * it on the worker, so it depends on prepare having run first.
 */
package com.facebook.oxygen.common.packages.event.manifest;

import android.content.Context;
import android.content.Intent;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.facebook.oxygen.common.debug.IntentLogger;
import com.google.common.collect.ImmutableSet;

/**
 * Receiver for the package added, replaced and fully removed broadcasts. Each intent is handed to
 * {@link ManifestPackageEventWorker}.
 */
public class ManifestPackageEventReceiver extends StaticBroadcastReceiver {

  /**
   * Kept as a provider and resolved with get() on each intent, so the worker is looked up only
   * when an intent arrives.
   */
  private Provider<ManifestPackageEventWorker> eventWorker;
  private Provider<IntentLogger> debugLogger;

  @Override
  protected void prepare(Context context) {
    eventWorker =
        InjectorRegistry.getProvider(
            ManifestPackageModule.ManifestPackageIds.eventWorkerId, context);
    debugLogger = InjectorRegistry.getProvider(BindingIds.BindingKeys.INTENT_LOGGER, context);
  }

  @Override
  protected ImmutableSet<String> declareActions(ActionsBuilder builder) {
    return builder
        .addAction(Intent.ACTION_PACKAGE_ADDED)
        .addAction(Intent.ACTION_PACKAGE_REPLACED)
        .addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED)
        .build();
  }

  @Override
  protected void handleIntent(Intent intent) {
    debugLogger.get()
        .logIntentVerbose(
            "ManifestPackageEventReceiver",
            intent,
            "onReceive()",
            intent);
    eventWorker.get().enqueueIntent(intent);
  }
}
