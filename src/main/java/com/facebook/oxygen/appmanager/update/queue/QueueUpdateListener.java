/*
 * Listens for update record changes and advances the download queue. When an update's state column
 * changes and the update has become final or entered INSTALLING, it asks DownloadQueueManager to
 * start the next queued download. Creation, deletion and module changes are ignored. The manager
 * is obtained lazily, so it is resolved only on the first qualifying state change.
 */
package com.facebook.oxygen.appmanager.update.queue;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;

import java.util.Set;

public class QueueUpdateListener implements UpdateInfoListener {
  private final Provider<DownloadQueueManager> queueManager;
  private InjectionContext injectionContext;

  /** Creates an instance within the scope of the given injector. */
  public static final QueueUpdateListener create(InjectionContext injectionContext, Object unused) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new QueueUpdateListener(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public QueueUpdateListener(InjectionContext injectionContext) {
    this.queueManager = InjectorRegistry.getLazy(
        BindingIds.BindingKeys.DOWNLOAD_QUEUE_MANAGER, this.injectionContext);
    this.injectionContext = new InjectionContext(0, injectionContext);
  }

  @Override
  public void onCreated(UpdateInfo info, CreationType createType) {
  }

  @Override
  public void onChanged(UpdateInfo info, Set<String> changedColumns) {
    // Only state transitions can change the DOWNLOADING count that dequeueNext checks, so other
    // column changes return early.
    if (!changedColumns.contains("state")) {
      return;
    }
    UpdateState state = info.getState();
    // dequeueNext re-checks capacity against the DOWNLOADING count itself and starts the
    // highest-priority QUEUED_DOWNLOAD entry, if there is one; otherwise it does nothing.
    if (info.isFinal() || state == UpdateState.INSTALLING) {
      queueManager.get().dequeueNext();
    }
  }

  @Override
  public void onDeleted(UpdateInfo info) {
  }

  @Override
  public void onModuleChanged(UpdateInfo info, UpdateModuleInfo updateModuleInfo, Set<String> changedColumns) {
  }
}
