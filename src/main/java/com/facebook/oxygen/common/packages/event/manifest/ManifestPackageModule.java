/*
 * Holds the binding ids of the manifest package event classes and a static lookup of the listener
 * set provider, which the dispatcher's getInstance calls with the application injector.
 */
package com.facebook.oxygen.common.packages.event.manifest;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;

/** Module for including the manifest package event. */
public abstract class ManifestPackageModule extends InjectionModule {
  /** Provider of the set of {@link ManifestPackageListener} instances. */
  public static final Provider createListenersProvider(InjectionContext injector) {
    return InjectorRegistry.getProvider(ManifestPackageIds.listenersId, injector, null);
  }

  /**
   * Each id aliases a key from BindingIds, so naming a binding through this class or through the
   * key itself reaches the same binding; the receiver uses these ids while the worker uses the
   * keys directly.
   */
  public static final class ManifestPackageIds {
    public static final int listenersId = BindingIds.BindingKeys.MANIFEST_PACKAGE_LISTENERS;
    public static final int eventWorkerId = BindingIds.BindingKeys.MANIFEST_PACKAGE_EVENT_WORKER;
    public static final int errorReporterId =
        BindingIds.BindingKeys.INTENT_LOGGER;
    public static final int dispatcherId =
        BindingIds.BindingKeys.MANIFEST_PACKAGE_LISTENER_DISPATCHER;
  }
}
