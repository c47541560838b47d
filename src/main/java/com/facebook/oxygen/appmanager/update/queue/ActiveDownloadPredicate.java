/*
 * Selects updates that are not final and for which the queue manager's isStateAtLeast(DOWNLOADING,
 * state) holds. DownloadQueueManager filters the update store with it to compute its storage
 * reservation.
 */
package com.facebook.oxygen.appmanager.update.queue;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.google.common.base.Predicate;

class ActiveDownloadPredicate implements Predicate<UpdateInfo> {
  final DownloadQueueManager manager;

  ActiveDownloadPredicate(DownloadQueueManager manager) {
    this.manager = manager;
  }

  @Override
  public boolean apply(UpdateInfo info) {
    // Null entries are rejected rather than dereferenced.
    if (info == null) {
      return false;
    }
    UpdateState state = info.getState();
    return !info.isFinal() &&
        manager.isStateAtLeast(UpdateState.DOWNLOADING, state);
  }
}
