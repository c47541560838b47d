/*
 * Singleton dispatcher that delivers fused package events to the injected set of
 * FusedPackageListener bindings, built on the shared PackageEventDispatcher base. The two fused
 * event listeners call its notify methods once FusedGate has let an event through.
 */
package com.facebook.oxygen.common.packages.event.fused;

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
 * FusedPackageListener} interface.
 */
public class FusedPackageListenerDispatcher extends PackageEventDispatcher {

  private static volatile FusedPackageListenerDispatcher instance;

  public static final FusedPackageListenerDispatcher getInstance(
      final InjectionContext injector, final Object unused) {
    // Uses the same double-checked, pooled-context creation as the other singletons, but enters no
    // injector scope. The listener set, intent logger and error logger are fetched from the
    // application injector and passed straight to the constructor.
    if (instance == null) {
      synchronized (FusedPackageListenerDispatcher.class) {
        PooledInjectionContext init = PooledInjectionContext.obtain(instance, injector);
        if (init != null) {
          try {
            InjectionContext appInjector = injector.getApplicationInjector();
            instance =
                new FusedPackageListenerDispatcher(
                    FusedPackageEventModule.getListenersProvider(appInjector),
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
      final Provider<Set<FusedPackageListener>> listenerSet) {
    // This is an unchecked cast through Object. With generics erased, the provider object is
    // handed over as is, and because FusedPackageListener extends PackageListener, each element
    // can be read as PackageListener.
    return (Provider<Set<PackageListener>>) (Object) listenerSet;
  }

  protected FusedPackageListenerDispatcher(
      final Provider<Set<FusedPackageListener>> listenerSet,
      final IntentLogger logger,
      final ErrorLogger errorLogger) {
    super(
        "FusedPackageListenerDispatcher",
        castListeners(listenerSet),
        logger,
        errorLogger);
  }

  /**
   * The four overrides only call super. Declaring them in this package lets the fused listeners
   * call these protected methods, since the listeners share this package but not the base class's
   * package.
   */
  @Override
  protected void notifyInstalled(final String packageId) {
    super.notifyInstalled(packageId);
  }

  @Override
  protected void notifyUpdated(final String packageId) {
    super.notifyUpdated(packageId);
  }

  @Override
  protected void notifyDeleted(final String packageId) {
    super.notifyDeleted(packageId);
  }

  @Override
  protected void notifyChanged(final String packageId) {
    super.notifyChanged(packageId);
  }
}
