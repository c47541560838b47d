/*
 * Builds one sampled analytics event that puts every stored update and every known download side
 * by side, so the two can be compared. runConsistencyCheck is the only entry point: it checks a
 * feature flag, asks the logger for an event, and only if that event is sampled fills an "updates"
 * list and then a "downloads" list before sending it. Rows in both lists carry a download_id,
 * which is the key that links an update to its download. Dependencies are lazy providers, so the
 * store and downloader are touched only when a sampled check runs.
 */
package com.facebook.oxygen.appmanager.update.analytics;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.crudolib.params.StatsBuilder;
import com.facebook.crudolib.params.StatsListBuilder;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.download.FileDownloader;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

import java.util.Iterator;
import java.util.Map;

/**
 * Logs the state of the stored updates and of the downloads, so their consistency can be checked.
 */
public class UpdateConsistencyCheckLogger {
  private final Provider<com.facebook.oxygen.common.analytics.AnalyticsLogger> analyticsLogger;
  private final Provider<UpdateInfoStore> updateStore;
  private final Provider<FileDownloader> fileDownloader;
  private final Provider<FeatureFlags> gatekeeper;
  private InjectionContext injectionScope;

  /**
   * Creates a new logger on every call, with no caching; the injection scope is entered only for
   * construction and popped in finally even if the constructor throws.
   */
  public static final UpdateConsistencyCheckLogger getInstance(
      InjectionContext context, Object unused) {
    try {
      InjectorRegistry.enterScope(context);
      return new UpdateConsistencyCheckLogger(context);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public UpdateConsistencyCheckLogger(InjectionContext context) {
    analyticsLogger = InjectorRegistry.getLazy(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, injectionScope);
    updateStore = InjectorRegistry.getLazy(BindingIds.BindingKeys.UPDATE_INFO_STORE);
    fileDownloader = InjectorRegistry.getLazy(BindingIds.BindingKeys.FILE_DOWNLOADER);
    gatekeeper = InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS, injectionScope);
    injectionScope = new InjectionContext(0, context);
  }

  /**
   * Consistency check logging events.
   *
   * <p>The event is split by updates/downloads, which share the download ID.
   */
  private static class ConsistencyCheckEvents {
    static final com.facebook.analytics2.logger.EventType event =
        com.facebook.analytics2.logger.EventType.create("update_consistency_check",
        "oxygen_update_consistency_check");
  }

  /**
   * Returns without building anything when the appmanager_consistency_check_tracker flag is off.
   * Sampling is checked before reading the store or downloader, so unsampled runs skip both
   * queries; both lists go into the same params and are sent with one log call.
   */
  public void runConsistencyCheck() {
    if (!gatekeeper.get().isEnabled("appmanager_consistency_check_tracker")) {
      return;
    }
    EventBuilder logger = analyticsLogger.get().log(ConsistencyCheckEvents.event);
    if (logger.isSampled()) {
      StatsBuilder stats = logger.getParams();
      logUpdates(stats);
      logDownloads(stats);
      logger.log();
    }
  }

  private void logUpdates(StatsBuilder stats) {
    StatsListBuilder updates = stats.addList("updates");
    Iterator<UpdateInfo> iterator = updateStore.get().getAll().iterator();
    while (iterator.hasNext()) {
      UpdateInfo updateInfo = iterator.next();
      StatsBuilder row = updates.addMap();

      // update information
      row.put("update_id", updateInfo.getUpdateId());
      row.put("package_name", updateInfo.getPackageName());
      row.put("update_state", updateInfo.getState().name());

      // download ids
      row.put("download_id", updateInfo.getSnapshot().getDownloadId(-1L));
      row.put("multifile_download_id", updateInfo.getSnapshot().getMultifileDownloadId(-1L));

      // downloader api
      UpdateInfoContract.UseDownloaderApi downloadApi =
          updateInfo.getSnapshot().getDownloadApi(null);
      // is_catalyst is written only when the snapshot names a downloader API; a row without the
      // key means unknown, not false.
      if (downloadApi != null) {
        row.put("is_catalyst", downloadApi == UpdateInfoContract.UseDownloaderApi.CATALYST);
      }
    }
  }

  private void logDownloads(StatsBuilder stats) {
    StatsListBuilder downloads = stats.addList("downloads");
    for (DownloadInfo download : fileDownloader.get().getAllDownloads()) {
      StatsBuilder row = downloads.addMap();

      // download information
      row.put("download_id", download.downloadId);
      row.put("is_catalyst", download.fromCatalyst);

      // local path
      if (download.localUri.isPresent()) {
        row.put("local_path", download.localUri.get());
      }

      // Each extras entry becomes its own key in the row, beside the fixed keys written above.
      for (Map.Entry<String, String> entry : download.extras.getMap().entrySet()) {
        row.put(entry.getKey(), entry.getValue());
      }
    }
  }
}
