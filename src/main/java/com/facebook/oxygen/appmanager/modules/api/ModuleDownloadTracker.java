/*
 * Watches the downloads behind modular updates and, whenever one of them changes, notifies content
 * observers of that update's module session URI. Callers such as ModuleUpdateListener drive it
 * through startTracking and stopTracking. These use the update's snapshot download id with
 * MultiFileDownloader when it has one, and otherwise each module event's own download id with
 * FileDownloader. The shared downloadToUpdateIds map links each watched download to its update id
 * and decides which callbacks are acted on. Callbacks arrive at the single DownloadCallback, which
 * looks the update up again, stops tracking once the download ends or the update leaves
 * DOWNLOADING, and then posts the change.
 */
package com.facebook.oxygen.appmanager.modules.api;

import android.content.ContentResolver;

import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.download.DownloadProgressListener;
import com.facebook.oxygen.appmanager.download.DownloadStatus;
import com.facebook.oxygen.appmanager.download.FileDownloader;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloadChangeListener;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloader;
import com.facebook.oxygen.appmanager.update.core.UpdateQueryManager;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModulesContract;
import com.google.common.base.Optional;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the downloads of module updates and notifies observers of the module session when one of
 * these downloads changes.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ModuleDownloadTracker {
  /**
   * Storage for injector scope.
   */
  private InjectionContext injectorScope;
  /**
   * Provide singleton instance.
   */
  private static volatile ModuleDownloadTracker instance;

  private static final Class<?> logTag = ModuleDownloadTracker.class;

  private final Provider<ContentResolver> contentResolver;
  private final Provider<FileDownloader> fileDownloader;
  private final Provider<UpdateQueryManager> updateInfoStore;
  private final Provider<MultiFileDownloader> moduleSessionStore;
  /**
   * The same listener instance is passed to every addListener and removeListener call.
   */
  private final DownloadCallback downloadListener = new DownloadCallback();

  // Maps a download id to the id of the update it belongs to. Only accessed while holding a lock
  // on the map object.
  private final Map<Long, Long> downloadToUpdateIds = new HashMap<>();

  /**
   * Lazily builds the shared instance. The null check outside the class lock skips locking once
   * the instance exists. Inside the lock, the instance is built only when
   * PooledInjectionContext.obtain returns a context. The scoped injector is exited and the pooled
   * context released in finally blocks, so a failing constructor leaves neither held.
   */
  public static final ModuleDownloadTracker create(InjectionContext context, Object collection) {
    if (instance == null) {
      synchronized (ModuleDownloadTracker.class) {
        PooledInjectionContext pooledContext = PooledInjectionContext.obtain(instance, context);
        if (pooledContext != null) {
          try {
            InjectionContext scopedContext = context.getScopedInjector();
            try {
              InjectorRegistry.enterScope(scopedContext);
              instance = new ModuleDownloadTracker(scopedContext);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            pooledContext.release();
          }
        }
      }
    }
    return instance;
  }

  /**
   * Starts tracking the downloads of the given module {@link UpdateInfo} if its state is
   * {@link UpdateInfoContract.UpdateState#DOWNLOADING}.
   */
  public void startTracking(UpdateInfo updateInfo) {
    long updateId = updateInfo.getUpdateId();
    // An update id of -1 is treated as unset, so the update is rejected with an error log.
    if (updateId == -1L) {
      DebugLogger.error(logTag, "Unexpected values to start tracking.");
      return;
    }

    // The scope falls back to APP when absent, so only updates explicitly scoped MODULE go on.
    UpdateInfoContract.Scope scope = updateInfo.getSnapshot().getScope(UpdateInfoContract.Scope.APP);
    if (scope != UpdateInfoContract.Scope.MODULE) {
      DebugLogger.debug(logTag, "Unexpected non-modular update (updateId: %d).", new Object[] {updateId});
      return;
    }

    // Updates in any other state are skipped silently. stopTracking, by contrast, removes
    // listeners whatever the state is.
    if (updateInfo.getState() != UpdateInfoContract.UpdateState.DOWNLOADING) {
      return;
    }

    updateTracking(updateInfo, true);
  }

  /**
   * Stops tracking the downloads of the given module {@link UpdateInfo}.
   */
  public void stopTracking(UpdateInfo updateInfo) {
    long updateId = updateInfo.getUpdateId();
    if (updateId == -1L) {
      DebugLogger.error(logTag, "Unexpected values to stop tracking.");
      return;
    }

    UpdateInfoContract.Scope scope = updateInfo.getSnapshot().getScope(UpdateInfoContract.Scope.APP);
    if (scope != UpdateInfoContract.Scope.MODULE) {
      DebugLogger.debug(logTag, "Unexpected non-modular update (updateId: %d).", new Object[] {updateId});
      return;
    }

    updateTracking(updateInfo, false);
  }

  /**
   * A snapshot download id is handled as one multi-file download; otherwise each module event is
   * handled as its own single-file download. Example: snapshot id 7 registers only download 7 with
   * MultiFileDownloader. A snapshot id of -1 with events holding 3 and -1 registers only 3 with
   * FileDownloader.
   */
  private void updateTracking(UpdateInfo updateInfo, boolean startTracking) {
    long downloadId = updateInfo.getSnapshot()
        .getDownloadId(-1L);
    if (downloadId != -1L) {
      trackDownload(updateInfo, downloadId, startTracking);
    } else {
      trackAllDownloads(updateInfo, startTracking);
    }
  }

  private void trackDownload(UpdateInfo updateInfo, long downloadId,
  boolean startTracking) {
    if (startTracking) {
      startDownloadTracking(updateInfo, downloadId, true);
    } else {
      stopDownloadTracking(downloadId, true);
    }
  }

  private void trackAllDownloads(UpdateInfo updateInfo, boolean startTracking) {
    for (UpdateModuleInfo moduleInfo : updateInfo.getEvents()) {
      long downloadId = moduleInfo.getExtras()
          .getDownloadId(-1L);
      // Events without a download id are skipped, and the loop goes on with the rest.
      if (downloadId == -1L) {
        continue;
      }
      if (startTracking) {
        startDownloadTracking(updateInfo, downloadId, false);
      } else {
        stopDownloadTracking(downloadId, false);
      }
    }
  }

  /**
   * The mapping is recorded before the listener is added, both under the map lock, so a callback
   * fired right after registration already finds its update id. Starting the same download twice
   * overwrites the update id and calls addListener again.
   */
  private void startDownloadTracking(UpdateInfo updateInfo, long downloadId, boolean isMultiFile) {
    synchronized (downloadToUpdateIds) {
      downloadToUpdateIds.put(downloadId, updateInfo.getUpdateId());
      if (isMultiFile) {
        moduleSessionStore.get().addListener(downloadId, downloadListener);
      } else {
        fileDownloader.get().addListener(downloadId, downloadListener);
      }
    }
  }

  /**
   * Only downloads still in the map get removeListener, so a repeated stop, or a stop for a
   * download never started here, does nothing.
   */
  private void stopDownloadTracking(long downloadId, boolean isMultiFile) {
    synchronized (downloadToUpdateIds) {
      if (downloadToUpdateIds.containsKey(downloadId)) {
        downloadToUpdateIds.remove(downloadId);
        if (isMultiFile) {
          moduleSessionStore.get().removeListener(downloadId, downloadListener);
        } else {
          fileDownloader.get().removeListener(downloadId, downloadListener);
        }
      }
    }
  }

  // The listener of the download change event.
  private class DownloadCallback
      implements MultiFileDownloadChangeListener, DownloadProgressListener {
    @Override
    public void onChanged(long id) {
      onDownloadChanged(id);
    }
  }

  /**
   * Tracking stops once the status is FAILED or SUCCESSFUL, or once the update has left
   * DOWNLOADING. After a successful lookup the session URI is notified in every case, so observers
   * also see the final change. The multi-file flag is recomputed from the snapshot, matching the
   * choice made in updateTracking.
   */
  protected void onDownloadChanged(long downloadId) {
    UpdateInfo updateInfo = findUpdateInfo(downloadId);
    if (updateInfo == null) {
      return;
    }
    DownloadStatus status = getDownloadStatus(updateInfo, downloadId);
    if (isFinished(status) || updateInfo.getState() != UpdateInfoContract.UpdateState.DOWNLOADING) {
      stopDownloadTracking(downloadId, hasDownloadId(updateInfo));
    }
    contentResolver.get().notifyChange(ModulesContract.buildSessionUri(updateInfo.getPackageName(),
        updateInfo.getUpdateId()), null);
  }

  /* Returns the update the given download belongs to, or null if the download is not tracked by
   * this class.
   */
  private UpdateInfo findUpdateInfo(long downloadId) {
    // Only the map read runs under the lock. The store query runs after the lock is released, so a
    // slow lookup does not hold up start, stop or other callbacks.
    long updateId;
    synchronized (downloadToUpdateIds) {
      if (!downloadToUpdateIds.containsKey(downloadId)) {
        return null;
      }
      updateId = downloadToUpdateIds.get(downloadId);
    }
    return updateInfoStore.get().getModuleUpdate(updateId);
  }

  /**
   * Picks the downloader with the same snapshot test as updateTracking. A missing single-file
   * download reports STATUS_UNKNOWN, which isFinished counts as unfinished, so tracking goes on
   * unless the update state changed.
   */
  private DownloadStatus getDownloadStatus(UpdateInfo updateInfo, long downloadId) {
    if (hasDownloadId(updateInfo)) {
      return moduleSessionStore.get().getMultiFileDownload(downloadId).status;
    }
    Optional<DownloadInfo> downloadInfo = fileDownloader.get().getDownloadInfo(downloadId);
    if (!downloadInfo.isPresent()) {
      DebugLogger.debug(logTag, "Download doesn't exist: %d.", new Object[] {downloadId});
      return DownloadStatus.STATUS_UNKNOWN;
    }
    return downloadInfo.get().status;
  }

  private static boolean isFinished(DownloadStatus status) {
    return status == DownloadStatus.STATUS_FAILED || status == DownloadStatus.STATUS_SUCCESSFUL;
  }

  private static boolean hasDownloadId(UpdateInfo updateInfo) {
    long downloadId = updateInfo.getSnapshot()
        .getDownloadId(-1L);
    return downloadId != -1L;
  }

  public ModuleDownloadTracker(InjectionContext context) {
    super();
    this.contentResolver = InjectorRegistry.getProvider(BindingKeys.CONTENT_RESOLVER, injectorScope);
    this.fileDownloader = InjectorRegistry.getProvider(BindingKeys.FILE_DOWNLOADER);
    this.updateInfoStore = InjectorRegistry.getProvider(BindingKeys.UPDATE_QUERY_MANAGER);
    this.moduleSessionStore = InjectorRegistry.getProvider(BindingKeys.MULTI_FILE_DOWNLOADER);

    injectorScope = new InjectionContext(0, context);
  }
}
