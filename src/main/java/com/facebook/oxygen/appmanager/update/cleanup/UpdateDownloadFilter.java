/*
 * Accepts a download, single- or multi-file, only if the update_id in its extras names an update
 * still held in the update store. Both checks read the id the same way and query the same lazily
 * resolved store, so a download whose update has been removed is rejected by both.
 */
package com.facebook.oxygen.appmanager.update.cleanup;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.download.DownloadFilter;
import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloadInfo;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloadMatcher;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;

public class UpdateDownloadFilter implements MultiFileDownloadMatcher, DownloadFilter {
  private final Provider<UpdateInfoStore> updateRepository;
  private InjectionContext injectionContext;

  public static final UpdateDownloadFilter createInstance(InjectionContext injector, Object ignored) {
    try {
      InjectorRegistry.enterScope(injector);
      return new UpdateDownloadFilter(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public UpdateDownloadFilter(InjectionContext injector) {
    // The store is resolved on the first accepts or matches call, not here.
    this.updateRepository = InjectorRegistry.getLazy(BindingIds.BindingKeys.UPDATE_INFO_STORE);
    this.injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public boolean accepts(DownloadInfo download) {
    // A download without update_id falls back to -1, so it passes only if the store holds an entry
    // for id -1.
    long updateId = download.extras.getLong("update_id", -1L);

    return updateRepository.get().get(updateId).isPresent();
  }

  @Override
  public boolean matches(MultiFileDownloadInfo download) {
    // Same rule as accepts, applied to multi-file downloads: the result depends only on whether
    // get(updateId) returns a present entry.
    long updateId = download.extras.getLong("update_id", -1L);

    return updateRepository.get().get(updateId).isPresent();
  }
}
