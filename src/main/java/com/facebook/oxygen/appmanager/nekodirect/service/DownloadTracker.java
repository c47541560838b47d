package com.facebook.oxygen.appmanager.nekodirect.service;

import android.content.ContentResolver;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.download.DownloadProgressListener;
import com.facebook.oxygen.appmanager.download.DownloadStatus;
import com.facebook.oxygen.appmanager.download.FileDownloader;
import com.facebook.oxygen.appmanager.nekodirect.NekoDirectMarker;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.sdk.app.appmanager.api.provider.AppManagerUris;
import com.google.common.base.Optional;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps downloads of neko direct updates to their update ids and turns download callbacks into
 * change notifications on each update's download URI. downloadToUpdate is guarded by its own
 * monitor.
 */
public class DownloadTracker {
  private static final Class<?> TAG = DownloadTracker.class;

  private final Provider<ContentResolver> resolver;
  private final Provider<UpdateInfoStore> updateStore;
  private final Provider<ErrorLogger> errorReporter;
  private final Provider<FileDownloader> downloader;
  private final Provider<NekoDirectMarker> policy;
  /**
   * Key is the download id and value is the update id.
   */
  private final Map<Long, Long> downloadToUpdate;
  private final ProgressListener listener;
  private InjectionContext injectionContext;

  public static final DownloadTracker create(InjectionContext injector, Object ignored) {
    try {
      InjectorRegistry.enterScope(injector);
      return new DownloadTracker(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public DownloadTracker(InjectionContext injector) {
    this.injectionContext = new InjectionContext(0, injector);
    this.resolver =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTENT_RESOLVER, injectionContext);
    this.updateStore =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_INFO_STORE, injectionContext);
    this.errorReporter =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, injectionContext);
    this.downloader =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.FILE_DOWNLOADER, injectionContext);
    this.policy =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.NEKO_DIRECT_MARKER, injectionContext);
    this.downloadToUpdate = new HashMap<>();
    // One listener instance serves all downloads; the same instance is passed to both addListener
    // and removeListener.
    this.listener = new ProgressListener();
  }

  /**
   * Resubscribes every stored update that carries the neko direct marker. startTracking skips
   * updates that are no longer downloading or that have no download id.
   */
  public void startTrackingAll() {
    Iterator iterator = updateStore.get().getAll().iterator();
    while (iterator.hasNext()) {
      UpdateInfo info = (UpdateInfo) iterator.next();
      if (policy.get().hasMarker(info)) {
        startTracking(info.getUpdateId());
      }
    }
  }

  /**
   * Registers download listener for this update.
   *
   * <p>We will tell {@link FileDownloader} to listen to download events with
   * {@link ProgressListener} and convert these events into update events.
   */
  public void startTracking(long updateId) {
    // -1 is the sentinel for a missing id throughout this class, so it is rejected up front.
    if (updateId == -1L) {
      throw new IllegalArgumentException("Invalid update id.");
    }

    // Find the update info associated with this update id.
    Optional<UpdateInfo> updateInfo = updateStore.get().get(updateId);
    if (!updateInfo.isPresent()) {
      throw new IllegalArgumentException("Update for id " + updateId + " cannot be found.");
    }

    // Update session has progressed past the downloading state, so there is nothing to do.
    if (updateInfo.get().getState() != UpdateInfoContract.UpdateState.DOWNLOADING) {
      return;
    }

    // Retrieve the download id for this update
    long downloadId = updateInfo.get().getSnapshot().getDownloadId(-1L);
    // -1 is the default passed to getDownloadId, so this means the snapshot records no download.
    if (downloadId == -1L) {
      errorReporter.get().logWarning("PROGRESS_DOWNLOAD_MISSING", "No download found for id " + updateId + ".");
      return;
    }

    // Subscribe to progress events from the file downloader
    synchronized (downloadToUpdate) {
      // Registration and the map insert share the lock, so an onChanged on another thread waits
      // until the mapping exists. Tracking the same download again overwrites its entry.
      downloader.get().addListener(downloadId, listener);
      downloadToUpdate.put(downloadId, updateId);
    }
  }

  /**
   * Unregisters the download progress listener for this update.
   *
   * <p>Does nothing if we are not listening to this update.
   */
  public void stopTracking(long updateId) {
    if (updateId == -1L) {
      throw new IllegalArgumentException("Missing or malformed update id.");
    }

    synchronized (downloadToUpdate) {
      // Loop through our managed download
      for (Map.Entry<Long, Long> entry : downloadToUpdate.entrySet()) {
        long downloadId = entry.getKey();

        // Found the download we're managing, which we can cancel our subscription to download event.
        if (entry.getValue() == updateId) {
          downloader.get().removeListener(downloadId, listener);
          downloadToUpdate.remove(downloadId);
          return;
        }
      }
    }
  }

  /**
   * Failed and successful are the only statuses after which a download is no longer followed.
   */
  private static boolean isTerminal(DownloadStatus status) {
    return status == DownloadStatus.STATUS_FAILED ||
        status == DownloadStatus.STATUS_SUCCESSFUL;
  }

  private class ProgressListener implements DownloadProgressListener {

    /**
     * Called by FileDownloader on each change. Downloads not in downloadToUpdate are ignored.
     */
    @Override
    public void onChanged(long downloadId) {
      // Retrieve the latest progress information from file downloader.
      Optional<DownloadInfo> downloadInfo = downloader.get().getDownloadInfo(downloadId);
      if (!downloadInfo.isPresent()) {
        DebugLogger.warn(TAG, "Download doesn't exist: %d.", new Object[] {downloadId});
        return;
      }

      // Retrieve the update id that needs to be notified as changed.
      long updateId;
      synchronized (downloadToUpdate) {
        if (!downloadToUpdate.containsKey(downloadId)) {
          return;
        } else {
          updateId = downloadToUpdate.get(downloadId);
        }
      }

      // If download state is terminal, we can clean up our tracker and unsubscribe from download listener.
      if (isTerminal(downloadInfo.get().status)) {
        // Unsubscribing happens before the notification, but the terminal change is still notified
        // to observers.
        stopTracking(updateId);
      }

      // Notify observers of this update's URI.
      resolver.get().notifyChange(AppManagerUris.DownloadUris.buildUri(updateId), null);
    }
  }
}
