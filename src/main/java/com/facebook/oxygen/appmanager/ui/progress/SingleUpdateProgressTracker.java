/*
 * Keeps one update's download progress in a ProgressNotifier and pushes it to a renderer on the
 * main thread. While tracking, it listens for update-info changes that match this update's ID and,
 * once a download ID is known, for change events on that download. Both kinds of event schedule a
 * debounced sync on the scheduled executor, which refreshes the DownloadProgress off the main
 * thread and then schedules a render. startTrackingChanges and stopTrackingChanges register and
 * unregister these listeners, and onShutdown ends tracking for good. The flags, the current
 * tracker and the progress item are shared across threads and guarded by lock.
 */
package com.facebook.oxygen.appmanager.ui.progress;

import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.download.DownloadProgressListener;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloadChangeListener;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.executors.mainthread.MainThreadChecker;
import com.facebook.oxygen.common.executors.mainthread.ThreadEnforcer;
import com.facebook.oxygen.common.lifecycle.ShutdownListener;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

/**
 * Monitors and aggregates download progress state for a single update.
 */
public class SingleUpdateProgressTracker implements ShutdownListener {
  /**
   * Bound to the UI executor key. scheduleRender posts RenderTask here, and render asserts the
   * main thread, so this executor has to run its tasks on the main thread.
   */
  private final Provider<ExecutorService> backgroundExecutor;
  /**
   * Runs SyncDownloadsTask after the sync delay; syncDownloads asserts that it is not on the main
   * thread, so this executor must run tasks elsewhere.
   */
  private final Provider<ScheduledExecutorService> scheduledExecutor;
  private final Provider<MainThreadChecker> uiThreadChecker;
  private final Provider<ThreadEnforcer> renderFrameTracker;
  private final Provider<UpdateServiceClient> updateInfoManager;
  private final Provider<ProgressNotifierProvider> progressItemFactory;
  private final Provider<ProgressTrackerProvider> downloadProgressTrackerFactory;
  private final Provider<ErrorLogger> errorReporter;

  /**
   * Package-visible because SyncDownloadsTask clears syncScheduled while holding this same
   * monitor.
   */
  final Object lock = new Object();

  /**
   * True from the moment a delayed sync is scheduled until its task starts, so requests made in
   * between merge into that single sync.
   */
  @GuardedBy("lock")
  boolean syncScheduled;

  /**
   * Set by startTrackingChanges and cleared by stopTrackingChanges; the listeners are registered
   * only while it is true.
   */
  @GuardedBy("lock")
  private boolean tracking;

  /**
   * One-way flag set by onShutdown; once it is true, start, stop and shutdown all return early.
   */
  @GuardedBy("lock")
  private boolean disposed = false;

  @Nullable
  private UpdateProgressListener renderer;

  private final ProgressNotifier progressHolder;

  /**
   * A download ID of -1 means no download is known yet. Sync and listener registration are skipped
   * for that value, and onShutdown resets the item to it.
   */
  @GuardedBy("lock")
  private DownloadProgress downloadProgressItem = new DownloadProgress(-1);

  private final UpdateInfoChangeListener updateInfoListener;
  private final DownloadListener downloadListener;

  /**
   * Chosen from the update info when the first real download ID is adopted; null before that and
   * after shutdown.
   */
  @Nullable
  @GuardedBy("lock")
  private ProgressTracker downloadProgressTracker;

  private InjectionContext injectionScope;

  /**
   * The providers are lazy, so bindings resolve on the first get(); only the progress notifier for
   * this update is fetched right away.
   */
  public SingleUpdateProgressTracker(InjectionContext injector, UpdateInfo updateInfo) {
    injectionScope = new InjectionContext(0, injector);
    backgroundExecutor = InjectorRegistry.getLazy(BindingIds.BindingKeys.UI_EXECUTOR, injectionScope);
    scheduledExecutor = InjectorRegistry.getLazy(BindingIds.BindingKeys.SCHEDULED_EXECUTOR_SERVICE, injectionScope);
    uiThreadChecker = InjectorRegistry.getLazy(BindingIds.BindingKeys.MAIN_THREAD_CHECKER, injectionScope);
    renderFrameTracker = InjectorRegistry.getLazy(BindingIds.BindingKeys.THREAD_ENFORCER, injectionScope);
    updateInfoManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.UPDATE_MANAGER2, injectionScope);
    progressItemFactory = InjectorRegistry.getLazy(BindingIds.BindingKeys.PROGRESS_NOTIFIER_PROVIDER, injectionScope);
    downloadProgressTrackerFactory =
        InjectorRegistry.getLazy(BindingIds.BindingKeys.PROGRESS_TRACKER_PROVIDER, injectionScope);
    errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, injectionScope);
    progressHolder = progressItemFactory.get().get(updateInfo);
    updateInfoListener = new UpdateInfoChangeListener();
    downloadListener = new DownloadListener();
  }

  /**
   * A repeated call, or one made after shutdown, does nothing except log a warning when the
   * renderer differs; renderer must be non-null because equals is called on it.
   */
  public void startTrackingChanges(UpdateProgressListener renderer) {
    DebugLogger.debug("SingleUpdateProgressTracker", "startTrackingChanges()");
    synchronized (lock) {
      if (tracking || disposed) {
        if (!renderer.equals(this.renderer)) {
          errorReporter.get().logWarning("SINGLE_UPDATE_PROGRESS_TRACKER_DIFFERENT_RENDERER",
              "Tried to call startTrackingChanges() with different arguments. Previous: "
                  + this.renderer + ", new: " + renderer);
        }

        return;
      }

      tracking = true;

      this.progressHolder.setListener(renderer);
      this.renderer = renderer;
      // The listener is registered before the snapshot is read, so a download ID written after
      // that read still arrives as a change event.
      updateInfoManager.get().addListener(updateInfoListener);
      // Picks up a download that began before tracking started, using whichever single or
      // multi-file download ID the snapshot holds.
      checkIfDownloadStarted(
          progressHolder.getInfo());
      // Also covers an item adopted in an earlier tracking session, whose listener
      // stopTrackingChanges had removed.
      if (downloadProgressTracker != null && downloadProgressItem.getDownloadId() != -1) {
        DebugLogger.debug("SingleUpdateProgressTracker",
            "startTrackingChanges(): adding progress listener");
        downloadProgressTracker.addListener(downloadProgressItem.getDownloadId(), downloadListener);
      }

      // Shows the current state at once, then refreshes it from the tracker after 500 ms.
      scheduleRender("startTrackingChanges");
      scheduleDelayedSync("startTrackingChanges", 500);
    }
  }

  /**
   * Undoes only the registrations. The tracker and progress item are kept, so a later start
   * resumes the same download.
   */
  public void stopTrackingChanges() {
    DebugLogger.debug("SingleUpdateProgressTracker", "stopTrackingChanges()");
    synchronized (lock) {
      if (!tracking || disposed) {
        // If we're not tracking, or we're disposed, we have nothing to do.
        return;
      }

      tracking = false;
      updateInfoManager.get().removeListener(updateInfoListener);
      this.progressHolder.setListener(null);

      if (downloadProgressTracker != null && downloadProgressItem.getDownloadId() != -1) {
        DebugLogger.debug("SingleUpdateProgressTracker",
            "stopTrackingChanges(): removing progress listener");
        downloadProgressTracker
            .removeListener(downloadProgressItem.getDownloadId(), downloadListener);
      }
    }
  }

  /**
   * Repeated calls do nothing. stopTrackingChanges is called while lock is held, which is allowed
   * because Java monitors are reentrant. Clearing the tracker makes any sync still pending return
   * early.
   */
  @Override
  public void onShutdown() {
    DebugLogger.debug("SingleUpdateProgressTracker", "dispose(): stop tracking changes");

    synchronized (lock) {
      if (disposed) {
        return;
      }

      if (tracking) {
        stopTrackingChanges();
      }

      downloadProgressTracker = null;
      downloadProgressItem = new DownloadProgress(-1);
      disposed = true;
    }
  }

  /**
   * Returns the current item reference, not a copy; the reference changes when a download is first
   * adopted and on shutdown.
   */
  public DownloadProgress getDownloadProgressItem() {
    synchronized (lock) {
      return downloadProgressItem;
    }
  }

  /**
   * Renders inline when already on the main thread; otherwise posts a RenderTask so that render's
   * main-thread assertion holds.
   */
  private void scheduleRender(String source) {
    if (uiThreadChecker.get().isOnMainThread()) {
      render(source);
    } else {
      backgroundExecutor.get().submit(new RenderTask(this, source));
    }
  }

  /**
   * Copies the item into the notifier under lock, then notifies outside the lock, so listener code
   * never runs while lock is held.
   */
  final void render(String source) {
    DebugLogger.debug("SingleUpdateProgressTracker", "render(): source=%s", source);
    renderFrameTracker.get().assertMainThread();

    synchronized (lock) {
      this.progressHolder.setProgress(downloadProgressItem);
    }

    progressHolder.notifyListener();
  }

  /**
   * Debounces sync requests: while a sync is pending, new requests are dropped. For example,
   * download changes at 0, 100 and 200 ms produce one sync at about 500 ms. The flag is set under
   * lock, but scheduling happens outside it.
   */
  private void scheduleDelayedSync(String source, long delay) {
    synchronized (lock) {
      if (syncScheduled) {
        return;
      }

      syncScheduled = true;
    }

    SyncDownloadsTask task = new SyncDownloadsTask(this, source);
    scheduledExecutor.get().schedule(task, delay, TimeUnit.MILLISECONDS);
  }

  /**
   * Syncs download information from the {@link ProgressTracker}.
   */
  void syncDownloads(String source) {
    DebugLogger.debug("SingleUpdateProgressTracker", "syncDownloads(): source=%s", source);

    // Runs on the scheduled executor, so the refresh stays off the main thread.
    renderFrameTracker.get().assertNotMainThread();

    ProgressTracker tracker;
    DownloadProgress item;
    // Takes a snapshot of the tracker and item under lock, then refreshes outside it, so other
    // threads waiting on lock are not blocked during the refresh.
    synchronized (lock) {
      tracker = this.downloadProgressTracker;
      item = downloadProgressItem;
      if (tracker == null ||
          item.getDownloadId() == -1) {
        DebugLogger
            .debug("SingleUpdateProgressTracker", "syncDownloads(): Not tracking a real download yet");
        return;
      }
    }

    DebugLogger.debug("SingleUpdateProgressTracker", "syncDownloads(): Updating state");
    tracker.refreshProgress(item);
    scheduleRender("syncDownloads");
  }

  /**
   * Only the first real ID is adopted. For example, with the item at -1, id 42 picks a tracker,
   * creates DownloadProgress(42) and listens on 42; a later id 43 changes nothing. An id of -1 is
   * ignored as well.
   */
  void maybeSetDownloadProgressItem(long id, UpdateInfo updateInfo) {
    synchronized (lock) {
      if (downloadProgressItem.getDownloadId() == -1 && id != -1) {
        DebugLogger.debug("SingleUpdateProgressTracker",
            "maybeSetDownloadProgressItem(): DownloadProgressItem set, ID %s", id);
        // The tracker is chosen first so that the listener below can be registered on it.
        maybeSetDownloadProgressTracker(updateInfo);
        downloadProgressItem = new DownloadProgress(id);
        ProgressTracker tracker = downloadProgressTracker;
        if (tracker != null) {
          tracker.addListener(id, downloadListener);
        }
      }
    }
  }

  /**
   * Replaces the tracker only when none is set or when the chosen one is not equal to the current
   * one.
   */
  void maybeSetDownloadProgressTracker(UpdateInfo updateInfo) {
    synchronized (lock) {
      ProgressTracker tracker = downloadProgressTrackerFactory.get().chooseTracker(updateInfo);
      if (this.downloadProgressTracker == null || !tracker.equals(this.downloadProgressTracker)) {
        DebugLogger
            .debug("SingleUpdateProgressTracker", "maybeSetDownloadProgressTracker(): DownloadProgressTracker set");
        this.downloadProgressTracker =
            downloadProgressTrackerFactory.get().chooseTracker(updateInfo);
      }
    }
  }

  private void checkIfDownloadStarted(UpdateInfo updateInfo) {
    DebugLogger.debug("SingleUpdateProgressTracker", "checkIfDownloadStarted for UpdateInfo %s",
        updateInfo);

    // With -1 as the default, a snapshot holding neither ID leaves the item unset.
    long downloadId = updateInfo.getSnapshot().getDownloadIdOrMultifile(-1L);

    if (downloadId != -1) {
      DebugLogger
          .debug("SingleUpdateProgressTracker", "Download already started: %s", downloadId);
      maybeSetDownloadProgressItem(downloadId, updateInfo);
    }
  }

  /**
   * Receives per-download change events; only events whose ID matches the tracked item schedule a
   * sync.
   */
  class DownloadListener implements ProgressEvents.ProgressListener, MultiFileDownloadChangeListener,
      DownloadProgressListener {
    @Override
    public void onChanged(long downloadId) {
      boolean observed;

      synchronized (lock) {
        observed = downloadProgressItem.getDownloadId() == downloadId;
      }

      if (observed) {
        scheduleDelayedSync("DownloadListener.onDownloadChanged", 500);
      }
    }
  }

  /**
   * Both change callbacks use the same logic: drop events for other updates, render, and when a
   * download ID key changed, adopt the new ID and schedule a sync. download_id is checked before
   * multifile_download_id, so when both change only the single-file ID is used.
   */
  private class UpdateInfoChangeListener implements UpdateInfoListener {
    @Override
    public void onModuleChanged(@Nonnull UpdateInfo updateInfo, @Nonnull UpdateModuleInfo module,
        @Nonnull Set<String> keys) {
      DebugLogger.debug("SingleUpdateProgressTracker", "UpdateInfoTracker.onModuleChange()");

      // Compares the event's update ID with the ID of this tracker's own update info.
      if (updateInfo.getUpdateId() != progressHolder.getInfo().getUpdateId()) {
        return;
      }

      scheduleRender("UpdateInfoTracker.onModuleChange");

      if (keys.contains("download_id")) {
        DebugLogger.debug("SingleUpdateProgressTracker",
            "UpdateInfoTracker.onChange(): EXTRA_DOWNLOAD_ID changed");
        long id = updateInfo.getSnapshot()
            .getDownloadId(-1L);
        maybeSetDownloadProgressItem(id, updateInfo);
        scheduleDelayedSync("UpdateInfoTracker.onChange", 500);
      } else if (keys.contains("multifile_download_id")) {
        DebugLogger.debug("SingleUpdateProgressTracker",
            "UpdateInfoTracker.onChange(): EXTRA_MULTIFILE_DOWNLOAD_ID changed");
        long id = updateInfo.getSnapshot()
            .getMultifileDownloadId(-1L);
        maybeSetDownloadProgressItem(id, updateInfo);
        scheduleDelayedSync("UpdateInfoTracker.onChange", 500);
      }
    }

    @Override
    public void onChanged(@Nonnull UpdateInfo updateInfo, @Nonnull Set<String> changedKeys) {
      DebugLogger.debug("SingleUpdateProgressTracker", "UpdateInfoTracker.onChange()");

      if (updateInfo.getUpdateId() != progressHolder.getInfo().getUpdateId()) {
        return;
      }

      scheduleRender("UpdateInfoTracker.onChange");

      // If the download ID changed, start tracking download progress.
      if (changedKeys.contains("download_id")) {
        DebugLogger.debug("SingleUpdateProgressTracker",
            "UpdateInfoTracker.onChange(): EXTRA_DOWNLOAD_ID changed");
        long id = updateInfo.getSnapshot()
            .getDownloadId(-1L);
        maybeSetDownloadProgressItem(id, updateInfo);
        scheduleDelayedSync("UpdateInfoTracker.onChange", 500);
      } else if (changedKeys.contains("multifile_download_id")) {
        DebugLogger.debug("SingleUpdateProgressTracker",
            "UpdateInfoTracker.onChange(): EXTRA_MULTIFILE_DOWNLOAD_ID changed");
        long id = updateInfo.getSnapshot()
            .getMultifileDownloadId(-1L);
        maybeSetDownloadProgressItem(id, updateInfo);
        scheduleDelayedSync("UpdateInfoTracker.onChange", 500);
      }
    }

    /**
     * Deletion and creation events are ignored.
     */
    @Override
    public void onDeleted(@Nonnull UpdateInfo updateInfo) {

    }

    @Override
    public void onCreated(@Nonnull UpdateInfo updateInfo,
        @Nonnull UpdateInfoListener.CreationType creationType) {
    }
  }
}
