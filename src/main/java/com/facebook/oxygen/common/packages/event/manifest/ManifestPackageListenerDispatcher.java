/*
 * Lazily builds one application-wide dispatcher that tells the manifest package listeners about
 * package events, giving the base dispatcher its name, listener set, intent logger and error
 * logger. getInstance uses double-checked locking on the volatile field and builds the dispatcher
 * from the application injector. It releases the pooled creation context in a finally block. The
 * listener set is passed as a provider, cast to the base type the parent class takes.
 */
package com.facebook.oxygen.common.packages.event.manifest;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.debug.IntentLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.oxygen.common.packages.event.listener.PackageEventDispatcher;
import com.facebook.oxygen.common.packages.event.listener.PackageListener;

import java.util.Set;

/**
 * Dispatcher used to notify all {@link ManifestPackageListener} instances of the occurrence of a
 * package event (add, remove, replace).
 */
public class ManifestPackageListenerDispatcher extends PackageEventDispatcher {
  private static volatile ManifestPackageListenerDispatcher instance;

  public static final ManifestPackageListenerDispatcher getInstance(
      InjectionContext injector, Object unused) {
    if (instance == null) {
      synchronized (ManifestPackageListenerDispatcher.class) {
        // Creation only happens when a context is handed out for it.
        PooledInjectionContext creationContext = PooledInjectionContext.obtain(instance, injector);
        // When obtain hands out no context, nothing is built and the method returns whatever the
        // field holds, which is null if no earlier call created it.
        if (creationContext != null) {
          try {
            InjectionContext applicationInjector = injector.getApplicationInjector();
            instance =
                new ManifestPackageListenerDispatcher(
                    ManifestPackageModule.createListenersProvider(applicationInjector),
                    IntentLogger.getInstance(applicationInjector),
                    ErrorReportingModule.getErrorLogger(applicationInjector));
          } finally {
            creationContext.release();
          }
        }
      }
    }
    return instance;
  }

  public ManifestPackageListenerDispatcher(
      Provider<Set<ManifestPackageListener>> listeners,
      IntentLogger intentLogger,
      ErrorLogger errorLogger) {
    super(
        "ManifestPackageListenerDispatcher",
        ManifestPackageListenerDispatcher.asListenerSet(listeners),
        intentLogger,
        errorLogger);
  }

  @SuppressWarnings("unchecked")
  private static Provider<Set<PackageListener>> asListenerSet(
      final Provider<Set<ManifestPackageListener>> providerList) {
    // The cast goes through Object because the two generic provider types don't convert directly;
    // at runtime generics are erased, and every ManifestPackageListener is a PackageListener.
    return (Provider<Set<PackageListener>>) (Object) providerList;
  }
}
