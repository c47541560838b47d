/*
 * Receives package callbacks from dynamically registered receivers and forwards each to the shared
 * fused dispatcher only when FusedGate accepts the registered source for that event type. It
 * mirrors the manifest listener with the opposite source, so each event type reaches fused
 * listeners through one path only.
 */
package com.facebook.oxygen.common.packages.event.fused;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.inject.PooledInjectionContext;

/**
 * Gates package events from registered receivers through the {@link FusedGate} and forwards the
 * events that should get dispatched to the {@link FusedPackageListenerDispatcher}.
 */
public class FusedRegisteredPackageEventListener
    implements com.facebook.oxygen.common.packages.event.registered.RegisteredPackageListener {

  private static volatile FusedRegisteredPackageEventListener instance;

  public static final FusedRegisteredPackageEventListener getInstance(
      final InjectionContext injector, final Object unused) {
    // This is the same lazy singleton as the manifest listener: an unlocked volatile check, then
    // construction under the class lock inside an entered injector scope. A null from obtain
    // leaves the field unchanged.
    if (instance == null) {
      synchronized (FusedRegisteredPackageEventListener.class) {
        PooledInjectionContext init = PooledInjectionContext.obtain(instance, injector);
        if (init != null) {
          try {
            InjectionContext appInjector = injector.getApplicationInjector();
            try {
              InjectorRegistry.enterScope(appInjector);
              instance = new FusedRegisteredPackageEventListener(appInjector);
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

  private final Provider<FusedGate> gate;
  private final Provider<FusedPackageListenerDispatcher> dispatcher;
  private InjectionContext injectionContext;

  public FusedRegisteredPackageEventListener(final InjectionContext injector) {
    this.gate = InjectorRegistry.getProvider(BindingIds.BindingKeys.fusedGate, injectionContext);
    this.dispatcher =
        InjectorRegistry.getProvider(
            BindingIds.BindingKeys.fusedPackageListenerDispatcher, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public void onPackageInstalled2(final String packageId) {
    if (gate.get().shouldDispatch(FusedGate.Source.REGISTERED_RECEIVER, FusedGate.EventType.INSTALLED)) {
      dispatcher.get().notifyInstalled(packageId);
    }
  }

  @Override
  public void onPackageUpdated2(final String packageId) {
    if (gate.get().shouldDispatch(FusedGate.Source.REGISTERED_RECEIVER, FusedGate.EventType.UPDATED)) {
      dispatcher.get().notifyUpdated(packageId);
    }
  }

  @Override
  public void onPackageDeleted2(final String packageId) {
    // The gate never accepts deletions from this source at any API level, because they are always
    // taken from manifest receivers, so this call never dispatches.
    if (gate.get().shouldDispatch(FusedGate.Source.REGISTERED_RECEIVER, FusedGate.EventType.DELETED)) {
      dispatcher.get().notifyDeleted(packageId);
    }
  }

  @Override
  public void onPackageChanged2(final String packageId) {
    // On N or below (device or target SDK), this is the only event type the gate accepts from this
    // source. Above N it accepts every type except deletions.
    if (gate.get().shouldDispatch(FusedGate.Source.REGISTERED_RECEIVER, FusedGate.EventType.CHANGED)) {
      dispatcher.get().notifyChanged(packageId);
    }
  }
}
