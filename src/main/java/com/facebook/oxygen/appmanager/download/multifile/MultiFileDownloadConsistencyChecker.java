/*
 * Periodic task that prunes and repairs the bookkeeping between multi-file downloads and the
 * individual file downloads they group. Each run first deletes every multi-file download that no
 * registered MultiFileDownloadMatcher claims, counting each one and, when the event is sampled,
 * logging the deleted files' local paths. It then calls repairLinks. repairLinks drops multi-file
 * downloads that reference a file download FileDownloader no longer has, and writes a missing
 * multifile_download_id extra onto file downloads. It also adds file downloads whose extra names a
 * multi-file download that does not list them to that download's state.
 */
package com.facebook.oxygen.appmanager.download.multifile;

import android.net.Uri;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.bindings.BindingIds;
import com.facebook.crudolib.params.StatsListBuilder;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.download.DownloadAnalytics;
import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.download.FileDownloader;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.preloads.platform.common.counters.CountersStore;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Checks weak references between downloads from FileDownloader and multifile downloads.
 * Clears references that no longer exist and restores references that just have not beeen set up, as well as removed multi-file downloads that no longer have a parent.
 */
public class MultiFileDownloadConsistencyChecker implements PeriodicWorkTask {

  private final Provider<MultiFileDownloader> store;
  /**
   * Claimants consulted by isClaimed; a multi-file download matched by none of them is deleted on
   * the next run.
   */
  private final Set<MultiFileDownloadMatcher> filters;
  /**
   * Counter store; each inconsistency found bumps one counter under /multifiledownload/.
   */
  private final Provider<CountersStore> errorLogger;
  private final Provider<FileDownloader> fileDownloader;
  private final Provider<AnalyticsLogger> analyticsLogger;
  private InjectionContext injectionContext;

  public static final MultiFileDownloadConsistencyChecker create(InjectionContext injector, Object unused) {
    try {
      InjectorRegistry.enterScope(injector);
      return new MultiFileDownloadConsistencyChecker(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public MultiFileDownloadConsistencyChecker(InjectionContext injector) {
    this.store =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.MULTI_FILE_DOWNLOADER, injectionContext);
    this.filters =
        (Set<MultiFileDownloadMatcher>)
            InjectorRegistry.getInstance(
                BindingIds.BindingKeys.MULTI_FILE_DOWNLOAD_MATCHERS, injectionContext);
    this.errorLogger =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.COUNTERS_STORE, injectionContext);
    this.fileDownloader =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.FILE_DOWNLOADER, injectionContext);
    this.analyticsLogger =
        InjectorRegistry.getProvider(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public void run() {
    DebugLogger.debug("MultiFileDownloadConsistencyChecker", "onPeriodicWorkBatteryBound()");
    removeUnclaimedDownloads();
  }

  /**
   * Removal happens before repairLinks, so the repair passes only see multi-file downloads that
   * were claimed.
   */
  private void removeUnclaimedDownloads() {
    for (Long multiFileDownloadId : collectUnclaimedDownloads()) {
      store.get().remove(multiFileDownloadId);
    }
    repairLinks();
  }

  /**
   * Only collects the ids and reports them; the caller does the deletion.
   */
  Set<Long> collectUnclaimedDownloads() {
    final Set<Long> downloadIds = store.get().getDownloadIds();
    Set<Long> removed = new HashSet<>();
    for (Long multiFileDownloadId : downloadIds) {
      MultiFileDownloadInfo info = store.get().getMultiFileDownload(multiFileDownloadId);
      // With an empty matcher set nothing is claimed, so every multi-file download is collected.
      if (!isClaimed(info)) {
        removed.add(info.multiFileDownloadId);
        DebugLogger.debug("MultiFileDownloadConsistencyChecker", "Removing unclaimed multifile download %d", multiFileDownloadId);
        errorLogger.get().incrementCounter("/multifiledownload/errorsno_owner");
        EventBuilder path = analyticsLogger.get().log(DownloadAnalytics.cleanupLogger);
        // Parameters and file paths are assembled only for sampled events. Entries whose localUri
        // is absent are skipped, and each present one contributes the path part of its parsed Uri.
        if (path.isSampled()) {
          path.addParam("cleaner_name", "MultiFileDownloadConsistencyChecker");
          StatsListBuilder builder = path.getParams().addList("file_path");
          Iterator<DownloadInfo> itr = info.downloadInfos.iterator();
          while (itr.hasNext()) {
            DownloadInfo downloadInfo = itr.next();
            if (downloadInfo.localUri.isPresent()) {
              Uri uri = Uri.parse(downloadInfo.localUri.get());
              builder.add(uri.getPath());
            }
          }
          path.log();
        }
      }
    }
    return removed;
  }

  /**
   * Returns true as soon as any matcher accepts the info; matchers after the first hit are not
   * consulted.
   */
  private boolean isClaimed(MultiFileDownloadInfo info) {
    for (MultiFileDownloadMatcher filter : filters) {
      if (filter.matches(info)) {
        return true;
      }
    }
    return false;
  }

  void repairLinks() {
    // Ids of every file download FileDownloader knows serve as the existence check in both passes
    // below.
    Set<Long> downloadIds = store.get().getDownloadIds();
    List<DownloadInfo> allFileDownloads = fileDownloader.get().getAllDownloads();
    Set<Long> fileDownloadIds = new HashSet<>();
    for (DownloadInfo downloadInfo : allFileDownloads) {
      fileDownloadIds.add(downloadInfo.downloadId);
    }

    // Broken references to individual file downloads for a multifile download set.
    //
    // Multifile download refers to a missing file download:
    // - remove the multifile download
    // Multifile download refers to a file download with missing extra:
    // - set multifile extra
    for (Long multiFileDownloadId : downloadIds) {
      Iterator<Long> itr = store.get().getUnderlyingDownloadIds(multiFileDownloadId).iterator();
      while (itr.hasNext()) {
        Long fileDownloadId = itr.next();
        // One missing file download is enough to drop the whole multi-file download; break stops
        // checking its remaining ids.
        if (!fileDownloadIds.contains(fileDownloadId)) {
          errorLogger.get().incrementCounter("/multifiledownload/errorsmissing_file_download");
          store.get().remove(multiFileDownloadId);
          break;
        }
        Extras fileDownloadExtras = fileDownloader.get().getExtras(fileDownloadId);
        // -1 stands for an absent multifile_download_id extra; the Long is unboxed for the
        // comparison.
        Long buddy = fileDownloadExtras.getLong("multifile_download_id", -1L);
        if (buddy == -1L) {
          errorLogger.get().incrementCounter("/multifiledownload/errorsmissing_multifile_download_id");
          // The extras are rebuilt with only the missing key added, then written back through
          // setExtras.
          fileDownloadExtras = fileDownloadExtras
              .toBuilder()
              .putLong("multifile_download_id", multiFileDownloadId)
              .build();
          fileDownloader.get().setExtras(fileDownloadId, fileDownloadExtras);
        }
      }
    }

    // Broken references to their parent multi file download set for individual file downloads.
    //
    // If a file download's multifile download ID extra points to a multifile download that does
    // not list it, add the file download to that multifile download's state.
    //
    // NB.: we are fixing a broken FileDownloadSet reference in multi-file download, not FileDownloadInfo extras!
    for (Long fileDownloadId : fileDownloadIds) {
      // Extras are read fresh, so ids written by the first pass are seen here; file downloads
      // without the extra are skipped.
      Extras fileDownloadExtras = fileDownloader.get().getExtras(fileDownloadId);
      Long multiFileDownloadId = fileDownloadExtras.getLong("multifile_download_id", -1L);
      if (multiFileDownloadId == -1L) {
        continue;
      }
      if (store.get().getUnderlyingDownloadIds(multiFileDownloadId).contains(fileDownloadId)) {
        continue;
      }
      Extras state = store.get().getState(multiFileDownloadId);
      // Example: file download 42 has an extra saying 7, while 7 lists only 40 and 41. The key
      // file_download_42 with value 42 is then added to the state of 7.
      state = state.toBuilder().putLong("file_download_" + fileDownloadId, fileDownloadId).build();
      store.get().updateState(multiFileDownloadId, state);
    }
  }

  /**
   * Name of this periodic task, identical to the tag used in debug logs and analytics.
   */
  @Override
  public String getName() {
    return "MultiFileDownloadConsistencyChecker";
  }
}
