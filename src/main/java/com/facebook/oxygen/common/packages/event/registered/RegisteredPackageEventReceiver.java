/*
 * Dynamic broadcast receiver for package add, full removal, replacement and change broadcasts,
 * registered when RegisteredPackageEventRegistrar runs. Each matching intent is logged and queued
 * on RegisteredPackageEventWorker. The worker later passes it to
 * RegisteredPackageListenerDispatcher, so listener work happens in the worker rather than in the
 * receive callback.
 */
package com.facebook.oxygen.common.packages.event.registered;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.broadcast.DynamicBroadcastReceiver;
import com.facebook.oxygen.common.debug.IntentLogger;
import com.google.common.collect.ImmutableList;

/**
 * Receives and routes registered broadcasts for package events. Registration happens in {@link
 * RegisteredPackageEventRegistrar}.
 */
public class RegisteredPackageEventReceiver extends DynamicBroadcastReceiver {

  private static volatile RegisteredPackageEventReceiver instance;

  private final Provider<RegisteredPackageEventWorker> workerProvider;
  private final Provider<IntentLogger> logger;
  private InjectionContext injectionContext;

  public static final RegisteredPackageEventReceiver getInstance(
      final InjectionContext injector, final Object unused) {
    // Lazily builds one shared receiver with double-checked locking inside an entered injector
    // scope. If obtain returns null, the current field value, which may be null, is returned.
    if (instance == null) {
      synchronized (RegisteredPackageEventReceiver.class) {
        PooledInjectionContext init = PooledInjectionContext.obtain(instance, injector);
        if (init != null) {
          try {
            InjectionContext appInjector = injector.getApplicationInjector();
            try {
              InjectorRegistry.enterScope(appInjector);
              instance = new RegisteredPackageEventReceiver(appInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            init.release();
          }
        }
      }
    }
    return instance;
  }

  public RegisteredPackageEventReceiver(InjectionContext injector) {
    this.logger =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.INTENT_LOGGER, injectionContext);
    this.workerProvider =
        InjectorRegistry.getProvider(
            BindingIds.BindingKeys.registeredPackageEventWorker, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  @Override
  protected ImmutableList<IntentFilter> createIntentFilters() {
    // A single filter holds all four actions. The package data scheme is required because these
    // broadcasts carry a package: URI, and Android matches intents that have data only against
    // filters that declare their scheme.
    final IntentFilter usersFilter = new IntentFilter();
    usersFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
    usersFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
    usersFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
    usersFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
    usersFilter.addDataScheme("package");
    return ImmutableList.of(usersFilter);
  }

  @Override
  protected void handleIntent(final Context context, final Intent intent) {
    logger
        .get()
        .logIntentVerbose("RegisteredPackageEventReceiver", intent, "onReceive()", intent);
    // This only queues the intent; dispatch to listeners happens when the worker handles it.
    workerProvider.get().enqueueIntent(intent);
  }
}
