/*
 * Gives static access to the injector keys of the registered-receiver package event bindings: a
 * lookup for the listener-set provider and a holder of key aliases.
 */
package com.facebook.oxygen.common.packages.event.registered;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;

/** Injector binding keys for package events delivered through registered receivers. */
public abstract class RegisteredPackageEventModule extends InjectionModule {

  /**
   * Returns a raw Provider for the listener set. RegisteredPackageListenerDispatcher.getInstance
   * passes it where a typed provider of RegisteredPackageListener sets is expected.
   */
  public static final Provider getListenersProvider(final InjectionContext injector) {
    return InjectorRegistry.getProvider(RegisteredPackageEventIds.LISTENER_SET_KEY, injector, null);
  }

  /**
   * These are aliases of the BindingKeys constants. WORKER_KEY is also the key that
   * RegisteredPackageEventWorker.getWorkerProvider looks up.
   */
  public static final class RegisteredPackageEventIds {
    public static final int LISTENER_SET_KEY =
        BindingIds.BindingKeys.registeredPackageListenerSet;
    public static final int RECEIVER_KEY = BindingIds.BindingKeys.registeredPackageEventReceiver;
    public static final int WORKER_KEY = BindingIds.BindingKeys.registeredPackageEventWorker;
    public static final int WORKER_INFO_KEY =
        BindingIds.BindingKeys.registeredPackageEventWorkerInfo;
    public static final int LISTENER_DISPATCHER_KEY =
        BindingIds.BindingKeys.registeredPackageListenerDispatcher;
    public static final int REGISTRAR_KEY =
        BindingIds.BindingKeys.registeredPackageEventRegistrar;
  }
}
