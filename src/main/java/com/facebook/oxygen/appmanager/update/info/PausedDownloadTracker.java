/*
 * Marks an update entry as having a paused download when the file downloader reports that download
 * as paused, and only while the feature gate is on. Entry events decide when to subscribe to a
 * download id and when to drop the subscription: onCreated handles restored entries and onChanged
 * handles state changes. Downloader callbacks are moved to a background executor, where the
 * download's status and its "update_id" extra lead back to the entry. The "download_paused" extra
 * is the shared state: subscribe clears it, the first pause report sets it and unsubscribes, and
 * startTracking will not subscribe while it is set.
 */
package com.facebook.oxygen.appmanager.update.info;

import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.bindings.BindingIds;
import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.download.DownloadProgressListener;
import com.facebook.oxygen.appmanager.download.DownloadStatus;
import com.facebook.oxygen.appmanager.download.FileDownloader;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.base.Optional;

import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Listens to the downloads of updates in the FileDownloader and marks an update's download as
 * "paused" when the downloader reports it as paused.
 */
public class PausedDownloadTracker implements DownloadProgressListener, UpdateInfoListener {
  private static final String EXTRA_DOWNLOAD_PAUSED = "download_paused";

  /**
   * These providers are resolved by field initializers, which run inside the enterScope/exitScope
   * pair that provide wraps around construction.
   */
  private final Provider<FileDownloader> fileDownloaderProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.FILE_DOWNLOADER);
  private final Provider<UpdateInfoStore> updateStoreProvider =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.UPDATE_INFO_STORE);
  private final Provider<Executor> backgroundExecutor =
      InjectorRegistry.getProvider(BindingIds.BindingKeys.BACKGROUND_EXECUTOR);
  private final Provider<FeatureFlags> gatekeeperProvider;
  private InjectionContext injectionContext;

  @Override
  public void onCreated(UpdateInfo update, CreationType creationType) {
    // The gate is read on every entry event, so turning it off stops entry changes from adding or
    // removing subscriptions.
    if (!isTrackingEnabled()) {
      return;
    }

    // New entries are not tracked here. They get a listener later, when a state change to
    // DOWNLOADING arrives through onChanged.
    if (creationType == CreationType.RESTORED
        && update.getState() == UpdateInfoContract.UpdateState.DOWNLOADING) {
      startTracking(update);
    }
  }

  @Override
  public void onChanged(UpdateInfo update, Set<String> changedKeys) {
    if (!isTrackingEnabled()) {
      return;
    }

    // Only a change to the "state" key can start or stop tracking; edits to other fields are
    // ignored here.
    if (!changedKeys.contains("state")) {
      return;
    }

    if (update.getState() == UpdateInfoContract.UpdateState.DOWNLOADING) {
      startTracking(update);
    } else if (update.getState().compareTo(UpdateInfoContract.UpdateState.DOWNLOADING) > 0) {
      stopTracking(update);
    }
  }

  @Override
  public void onModuleChanged(
      UpdateInfo update,
      UpdateModuleInfo updateModule,
      Set<String> changedKeys) {
  }

  @Override
  public void onDeleted(UpdateInfo update) {
  }

  /**
   * Downloader callback, on the UI thread; the downloader is read off it.
   */
  @Override
  public void onChanged(final long downloadId) {
    // Only the download id crosses to the background thread; onDownloadChanged reads the
    // download's current info there.
    backgroundExecutor.get().execute(() -> onDownloadChanged(downloadId));
  }

  /**
   * It only acts on a transition to paused, for a download whose extras carry "update_id".
   */
  private void onDownloadChanged(long downloadId) {
    // A download the downloader returns as absent is ignored.
    Optional<DownloadInfo> downloadInfo =
        fileDownloaderProvider.get().getDownloadInfo(downloadId);
    if (!downloadInfo.isPresent()) {
      return;
    }

    DownloadInfo info = downloadInfo.get();
    if (info.status != DownloadStatus.STATUS_PAUSED) {
      return;
    }

    Optional<UpdateInfo> update = findUpdateInfo(info);
    if (!update.isPresent()) {
      return;
    }

    UpdateInfo updateInfo = update.get();
    // An entry already marked paused is left alone, so a repeated paused report writes nothing.
    if (isDownloadPaused(updateInfo)) {
      return;
    }

    // Mark the download as paused and stop listening to it.
    setDownloadPaused(updateInfo, true);
    // After this, the download gets a listener again only through startTracking, which skips
    // entries whose flag is still set.
    unsubscribe(downloadId);
  }

  private static boolean isDownloadPaused(UpdateInfo updateInfo) {
    return updateInfo.getSnapshot().getBoolean(EXTRA_DOWNLOAD_PAUSED, false);
  }

  private static void setDownloadPaused(UpdateInfo updateInfo, boolean isPaused) {
    updateInfo.newEditor().setDownloadPaused(isPaused).commit();
  }

  private Optional<UpdateInfo> findUpdateInfo(DownloadInfo downloadInfo) {
    // A download without an "update_id" extra looks up id -1 in the store; an absent result ends
    // the handling.
    long updateId = downloadInfo.extras.getLong("update_id", -1L);
    return updateStoreProvider.get().get(updateId);
  }

  private void startTracking(UpdateInfo updateInfo) {
    // While the paused flag is set, the download stays unsubscribed even when its entry moves to
    // DOWNLOADING again.
    if (isDownloadPaused(updateInfo)) {
      return;
    }

    long downloadId = getDownloadId(updateInfo);
    // An entry with no "download_id" extra yields -1 and gets no listener.
    if (downloadId != -1) {
      subscribe(updateInfo, downloadId);
    }
  }

  private void stopTracking(UpdateInfo updateInfo) {
    long downloadId = getDownloadId(updateInfo);
    if (downloadId != -1) {
      unsubscribe(downloadId);
    }
  }

  private void subscribe(UpdateInfo updateInfo, long downloadId) {
    fileDownloaderProvider.get().addListener(downloadId, this);
    // Subscribing resets the flag, so each tracking period starts unpaused; the write goes through
    // the entry's editor and is committed.
    setDownloadPaused(updateInfo, false);
  }

  private void unsubscribe(long downloadId) {
    fileDownloaderProvider.get().removeListener(downloadId, this);
  }

  private boolean isTrackingEnabled() {
    return gatekeeperProvider.get().isEnabled("appmanager_track_paused_downloads");
  }

  private static long getDownloadId(UpdateInfo updateInfo) {
    return updateInfo.getSnapshot().getLong("download_id", -1L);
  }

  public PausedDownloadTracker(InjectionContext injector) {
    gatekeeperProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.FEATURE_FLAGS, injectionContext);
    injectionContext = new InjectionContext(0, injector);
  }

  public static final PausedDownloadTracker provide(InjectionContext $injector, Object $module) {
    try {
      // Entering the scope before construction lets the field-initialized providers resolve
      // against this injector; finally exits it even if construction throws.
      InjectorRegistry.enterScope($injector);
      return new PausedDownloadTracker($injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }
}
