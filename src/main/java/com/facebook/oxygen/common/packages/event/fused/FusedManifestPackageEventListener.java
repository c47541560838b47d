/*
 * Receives package callbacks from manifest-declared receivers and forwards each to the shared
 * fused dispatcher only when FusedGate accepts the manifest source for that event type. The
 * registered-receiver listener asks the same gate with the other source. For every event type the
 * gate accepts exactly one of the two sources, so fused listeners get each event through one path
 * only. The gate and the dispatcher are fetched from their providers on each callback.
 */
package com.facebook.oxygen.common.packages.event.fused;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.packages.event.manifest.ManifestPackageListener;

/**
 * Gates package events from manifest receivers through the {@link FusedGate} and forwards the
 * events that should get dispatched to the {@link FusedPackageListenerDispatcher}.
 */
public class FusedManifestPackageEventListener implements ManifestPackageListener {

  private static volatile FusedManifestPackageEventListener instance;

  public static final FusedManifestPackageEventListener getInstance(
      final InjectionContext injector, final Object unused) {
    // This is double-checked lazy creation. The volatile field is first read without the lock, and
    // the singleton is then built under the class lock. If obtain returns null, nothing is built
    // and the field's current value, which may still be null, is returned.
    if (instance == null) {
      synchronized (FusedManifestPackageEventListener.class) {
        PooledInjectionContext init = PooledInjectionContext.obtain(instance, injector);
        if (init != null) {
          try {
            InjectionContext appInjector = injector.getApplicationInjector();
            try {
              // The injector scope is entered around construction and exited in a finally block,
              // so it is left even if the constructor throws; init is released the same way.
              InjectorRegistry.enterScope(appInjector);
              instance = new FusedManifestPackageEventListener(appInjector);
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

  public FusedManifestPackageEventListener(final InjectionContext injector) {
    this.gate = InjectorRegistry.getProvider(BindingIds.BindingKeys.fusedGate, injectionContext);
    this.dispatcher =
        InjectorRegistry.getProvider(
            BindingIds.BindingKeys.fusedPackageListenerDispatcher, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public void onPackageInstalled2(final String packageId) {
    if (gate.get().shouldDispatch(FusedGate.Source.MANIFEST_RECEIVER, FusedGate.EventType.INSTALLED)) {
      dispatcher.get().notifyInstalled(packageId);
    }
  }

  @Override
  public void onPackageUpdated2(final String packageId) {
    if (gate.get().shouldDispatch(FusedGate.Source.MANIFEST_RECEIVER, FusedGate.EventType.UPDATED)) {
      dispatcher.get().notifyUpdated(packageId);
    }
  }

  @Override
  public void onPackageDeleted2(final String packageId) {
    // The gate accepts deletions from this source at every API level and target SDK, so this
    // branch always dispatches.
    if (gate.get().shouldDispatch(FusedGate.Source.MANIFEST_RECEIVER, FusedGate.EventType.DELETED)) {
      dispatcher.get().notifyDeleted(packageId);
    }
  }

  @Override
  @Deprecated
  public void onPackageChanged2(final String packageId) {
    // The gate never accepts change events from this source. On N or below they come from
    // registered receivers, and above N every non-deletion does.
    if (gate.get().shouldDispatch(FusedGate.Source.MANIFEST_RECEIVER, FusedGate.EventType.CHANGED)) {
      dispatcher.get().notifyChanged(packageId);
    }
  }
}
