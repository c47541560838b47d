/*
 * Runs on the executor and loads the store records that carry the NOTIF_FRAGMENT_MANAGED flag.
 * This lets a resumed screen pick up the test records it created earlier. call simply delegates to
 * loadManagedUpdates.
 */
package com.facebook.oxygen.appmanager.devex.ui.notifications;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;

import java.util.List;
import java.util.concurrent.Callable;

class FetchManagedUpdatesCallable implements Callable<List<UpdateInfo>> {
  final NotifTestFragment fragment;

  FetchManagedUpdatesCallable(NotifTestFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public List<UpdateInfo> call() {
    return loadManagedUpdates();
  }

  public List<UpdateInfo> loadManagedUpdates() {
    return fragment.updateRepository.get().filter(new NotifTestFragment.ManagedUpdateFilter());
  }
}
