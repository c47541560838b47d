/*
 * Completion listener that forwards each finished file download's info to
 * MultiFileDownloader.onUnderlyingDownloadComplete.
 */
package com.facebook.oxygen.appmanager.download.multifile;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.download.DownloadCompleteListener;
import com.facebook.oxygen.appmanager.download.DownloadInfo;

public class MultiFileDownloadRecorder implements DownloadCompleteListener {

  private final Provider<MultiFileDownloader> store;
  private InjectionContext injectionContext;

  /**
   * Builds a new recorder on each call with the given injector's scope entered. exitScope in the
   * finally block leaves that scope even if construction throws.
   */
  public static final MultiFileDownloadRecorder create(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new MultiFileDownloadRecorder(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public MultiFileDownloadRecorder(InjectionContext injector) {
    // The child context is set before the provider is resolved against it.
    this.injectionContext = new InjectionContext(0, injector);
    this.store =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.MULTI_FILE_DOWNLOADER, injectionContext);
  }

  @Override
  public void onDownloadComplete(DownloadInfo downloadInfo) {
    this.store.get().onUnderlyingDownloadComplete(downloadInfo);
  }
}
