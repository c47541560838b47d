package com.facebook.oxygen.common.packages.event.registered;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.AbstractLibraryModule;
import com.facebook.inject.InjectorLike;
import com.facebook.inject.Provider;
import com.facebook.inject.ProviderBuilder;

/** Injector binding keys for package events delivered through registered receivers. */
public abstract class RegisteredPackageEventModule extends AbstractLibraryModule {

  /**
   * Untyped provider for the set bound under LISTENER_SET_KEY. The dispatcher receives it
   * unchecked as a Provider<Set<RegisteredPackageListener>>.
   */
  public static final Provider getListenersProvider(final InjectorLike injector) {
    return ProviderBuilder.build(RegisteredPackageEventIds.LISTENER_SET_KEY, injector, null);
  }

  /**
   * Copies of the BindingIds keys. The classes in this package look up BindingIds directly, so
   * changing a value here does not change what they resolve.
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
