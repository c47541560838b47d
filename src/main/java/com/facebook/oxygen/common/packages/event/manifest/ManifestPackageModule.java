package com.facebook.oxygen.common.packages.event.manifest;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.AbstractModule;
import com.facebook.inject.Injector;
import com.facebook.inject.Provider;
import com.facebook.inject.ProviderBuilder;

/** Module for including the manifest package event. */
public abstract class ManifestPackageModule extends AbstractModule {
  /** Provider of the set of {@link ManifestPackageListener} instances. */
  public static final Provider createListenersProvider(Injector injector) {
    // The dispatcher wraps this provider, so the set is only resolved when it calls get().
    return ProviderBuilder.create(ManifestPackageIds.listenersId, injector, null);
  }

  /**
   * Aliases of BindingIds keys. The receiver, worker and providers look objects up by these, so
   * changing one changes what they receive.
   */
  public static final class ManifestPackageIds {
    public static final int listenersId = BindingIds.BindingKeys.MANIFEST_PACKAGE_LISTENERS;
    public static final int eventWorkerId = BindingIds.BindingKeys.MANIFEST_PACKAGE_EVENT_WORKER;
    public static final int errorReporterId =
        BindingIds.BindingKeys.MANIFEST_PACKAGE_ERROR_REPORTER;
    public static final int dispatcherId =
        BindingIds.BindingKeys.MANIFEST_PACKAGE_LISTENER_DISPATCHER;
  }
}
