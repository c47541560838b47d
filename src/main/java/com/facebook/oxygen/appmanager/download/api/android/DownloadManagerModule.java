/*
 * Injection bindings for the Android download API. provideRequestFactory supplies the shared
 * DefaultDownloadRequestFactory as a DownloadRequestFactory, and BindingKeys republishes integer
 * ids from BindingIds under local names.
 */
package com.facebook.oxygen.appmanager.download.api.android;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;

/**
 * Bindings for the Android download manager API.
 */
public abstract class DownloadManagerModule extends InjectionModule {
  public static final DownloadRequestFactory provideRequestFactory(InjectionContext injector,
      Object key) {
    // getInstance resolves the factory through the injector, and toRequestFactory only widens its
    // type to the interface.
    return toRequestFactory(DefaultDownloadRequestFactory.getInstance(injector));
  }

  /* package */ static DownloadRequestFactory toRequestFactory(
      DefaultDownloadRequestFactory instance) {
    return instance;
  }

  /**
   * The Binding keys.
   */
  public static final class BindingKeys {
    public static final int requestFactoryKey = BindingIds.BindingKeys.DOWNLOAD_REQUEST_FACTORY_ID;
    public static final int listenersKey = BindingIds.BindingKeys.DOWNLOAD_LISTENERS_ID;
    public static final int contextKey = BindingIds.BindingKeys.CONTEXT;
    public static final int executorKey = BindingIds.BindingKeys.EXECUTOR;
    public static final int errorReporterKey = BindingIds.BindingKeys.ERROR_REPORTER_ID;
  }
}
