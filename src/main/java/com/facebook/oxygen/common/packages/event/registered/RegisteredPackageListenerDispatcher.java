/*
 * Singleton dispatcher that delivers package event intents from RegisteredPackageEventWorker to
 * the injected set of RegisteredPackageListener bindings. It relies on the PackageEventDispatcher
 * base for the dispatch itself.
 */
package com.facebook.oxygen.common.packages.event.registered;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.debug.IntentLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.oxygen.common.packages.event.listener.PackageEventDispatcher;
import com.facebook.oxygen.common.packages.event.listener.PackageListener;

import java.util.Set;

/**
 * Dispatches package event callbacks to package listeners implementing the {@link
 * RegisteredPackageListener} interface.
 */
public class RegisteredPackageListenerDispatcher extends PackageEventDispatcher {

  private static volatile RegisteredPackageListenerDispatcher instance;

  public static final RegisteredPackageListenerDispatcher getInstance(
      final InjectionContext injector, final Object unused) {
    // Uses double-checked lazy creation under the class lock, with no injector scope entered. The
    // listener set, intent logger and error logger come from the application injector. A null from
    // obtain leaves the field as it was.
    if (instance == null) {
      synchronized (RegisteredPackageListenerDispatcher.class) {
        PooledInjectionContext init = PooledInjectionContext.obtain(instance, injector);
        if (init != null) {
          try {
            InjectionContext appInjector = injector.getApplicationInjector();
            instance =
                new RegisteredPackageListenerDispatcher(
                    RegisteredPackageEventModule.getListenersProvider(appInjector),
                    IntentLogger.getInstance(appInjector),
                    ErrorReportingModule.getErrorLogger(appInjector));
          } finally {
            init.release();
          }
        }
      }
    }
    return instance;
  }

  private static Provider<Set<PackageListener>> castListeners(
      final Provider<Set<RegisteredPackageListener>> listenerSet) {
    // This is an unchecked cast through Object. With generics erased, the same provider object is
    // passed to the base class. Because RegisteredPackageListener extends PackageListener, its
    // elements can be read as PackageListener.
    return (Provider<Set<PackageListener>>) (Object) listenerSet;
  }

  public RegisteredPackageListenerDispatcher(
      final Provider<Set<RegisteredPackageListener>> listeners,
      final IntentLogger logger,
      final ErrorLogger errorLogger) {
    super(
        "RegisteredPackageListenerDispatcher",
        castListeners(listeners),
        logger,
        errorLogger);
  }
}
