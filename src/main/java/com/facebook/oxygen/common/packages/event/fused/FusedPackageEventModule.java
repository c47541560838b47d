/*
 * Gives static access to the injector keys of the fused package event bindings: a lookup for the
 * listener-set provider and a holder of key aliases.
 */
package com.facebook.oxygen.common.packages.event.fused;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;

/** Injector binding keys for fused package events. */
public abstract class FusedPackageEventModule extends InjectionModule {

  /**
   * Returns a raw Provider for the listener set. FusedPackageListenerDispatcher.getInstance passes
   * it where a typed provider of FusedPackageListener sets is expected.
   */
  public static final Provider getListenersProvider(final InjectionContext injector) {
    return InjectorRegistry.getProvider(FusedPackageEventIds.LISTENER_SET_KEY, injector, null);
  }

  public static final class FusedPackageEventIds {
    public static final int LISTENER_SET_KEY = BindingIds.BindingKeys.fusedPackageListenerSet;
    public static final int FUSED_GATE_KEY = BindingIds.BindingKeys.fusedGate;
    public static final int DISPATCHER_KEY = BindingIds.BindingKeys.fusedPackageListenerDispatcher;
    public static final int MANIFEST_LISTENER_KEY =
        BindingIds.BindingKeys.fusedManifestPackageEventListener;
    public static final int REGISTERED_LISTENER_KEY =
        BindingIds.BindingKeys.fusedRegisteredPackageEventListener;
  }
}
