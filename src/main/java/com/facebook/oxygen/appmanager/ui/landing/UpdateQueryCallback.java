/*
 * Resolves the update info store once, at construction. Each call then returns whatever findByName
 * gives for the package named at that point.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;

import java.util.List;
import java.util.concurrent.Callable;

/** Reads the stored updates of one package, off the main thread. */
class UpdateQueryCallback implements Callable<List<UpdateInfo>> {
  private final UpdateInfoStore store;
  private final String packageName;

  UpdateQueryCallback(InstallActivity activity, String packageName) {
    // The store is fetched with the activity as injection context. The lookup runs in the
    // constructor, so call() only queries.
    this.store = (UpdateInfoStore)
        InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_INFO_STORE, activity).get();
    this.packageName = packageName;
  }

  @Override
  public List<UpdateInfo> call() {
    return store.findByName(packageName);
  }
}
