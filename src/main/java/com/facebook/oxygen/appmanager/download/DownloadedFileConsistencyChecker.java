/*
 * Periodic task that reconciles FileDownloader's records with files on disk and with completion
 * handling. Each run first finds downloads whose local file lies in the app's external download
 * area but that no injected DownloadFilter accepts. It counts them, sends a sampled analytics
 * event, and removes them through FileDownloader. It then checks every known id, removing ids
 * without a DownloadInfo and calling onDownloadComplete again for finished downloads whose extras
 * lack the completion-sent flag.
 */
package com.facebook.oxygen.appmanager.download;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.preloads.platform.common.counters.CountersStore;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public class DownloadedFileConsistencyChecker implements PeriodicWorkTask {
  public static final DownloadedFileConsistencyChecker create(
      final InjectionContext injectorLike, Object value) {
    try {
      InjectorRegistry.enterScope(injectorLike);
      return new DownloadedFileConsistencyChecker(injectorLike);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public DownloadedFileConsistencyChecker(
      final InjectionContext injectorLike) {
    injectionScope = new InjectionContext(0, injectorLike);
    context =
        InjectorRegistry.getProvider(BindingKeys.CONTEXT_PROVIDER_ID, injectionScope);
    fileDownloader =
        InjectorRegistry.getProvider(BindingKeys.FILE_DOWNLOADER, injectionScope);
    // The filters are fetched once, as an instance set, when the object is built, while the other
    // dependencies are providers resolved on use.
    ownerFilters =
        (Set) InjectorRegistry.getInstance(BindingKeys.DOWNLOAD_FILTERS, injectionScope);
    analytics =
        InjectorRegistry.getProvider(BindingKeys.ANALYTICS_LOGGER_ID, injectionScope);
    metricsLogger =
        InjectorRegistry.getProvider(BindingKeys.COUNTERS_STORE, injectionScope);
  }

  @Override
  public void run() {
    DebugLogger.debug("DownloadedFileConsistencyChecker", "onPeriodicWorkBatteryBound()");
    checkConsistency();
  }

  void checkConsistency() {
    // Remove unclaimed downloads.
    Set<Long> unclaimedDownloadIds = removeUnclaimedDownloads();
    for (long downloadId : unclaimedDownloadIds) {
      fileDownloader.get().remove(downloadId);
    }
    // Re-dispatch completion for downloads whose completion event was missed.
    checkMissedCompletions();
  }

  private Set<Long> removeUnclaimedDownloads() {
    // Both directories are refreshed here, before the scan, because isInDownloadDir compares
    // against them. If getExternalFilesDir returns null, isSameFile treats downloadDirectory as
    // matching nothing.
    downloadDirectory = context.get().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    fileDownloaderDirectory = new File(downloadDirectory, "fileDownloader");

    Set<Long> unclaimedDownloadIds = Sets.newHashSet();
    for (DownloadInfo downloadInfo : fileDownloader.get().getAllDownloads()) {
      // Only downloads with a local URI that parses to a path inside the download area are
      // candidates; all others are skipped and never removed.
      if (!downloadInfo.localUri.isPresent()) {
        continue;
      }
      String downloadPath = Uri.parse(downloadInfo.localUri.get()).getPath();
      if (downloadPath == null) {
        continue;
      }
      if (!isInDownloadDir(downloadPath)) {
        continue;
      }

      if (!isClaimed(downloadInfo)) {
        unclaimedDownloadIds.add(downloadInfo.downloadId);

        DebugLogger.debug("DownloadedFileConsistencyChecker", "Removing unclaimed download: %s", downloadPath);
        metricsLogger.get().incrementCounter("/download/errors/no_owner");
        EventBuilder logger = analytics.get().log(DownloadAnalytics.cleanupLogger);
        // The counter is bumped for every unclaimed download, but the event's parameters and
        // extras are added and sent only when it is sampled.
        if (logger.isSampled()) {
          logger.addParam("cleaner_name", "downloaded_file_cleaner");
          logger.addParam("file_path", downloadPath);
          logger.addParam("download_info_id", Long.valueOf(downloadInfo.downloadId));

          logger.addExtras(downloadInfo.extras.getMap());

          logger.log();
        }
      }
    }

    return unclaimedDownloadIds;
  }

  void checkMissedCompletions() {
    for (long downloadId : fileDownloader.get().getAllDownloadIds()) {
      Optional<DownloadInfo> optionalDownloadInfo = fileDownloader.get().getDownloadInfo(downloadId);
      Extras downloadExtras = fileDownloader.get().getExtras(downloadId);
      // An id with no DownloadInfo is counted and removed instead of being examined further.
      if (!optionalDownloadInfo.isPresent()) {
        metricsLogger.get().incrementCounter("/download/errors/missing_download_info");

        fileDownloader.get().remove(downloadId);
        continue;
      }

      DownloadInfo downloadInfo = optionalDownloadInfo.get();
      // Only STATUS_SUCCESSFUL and STATUS_FAILED count as finished. A finished download whose
      // extras lack the flag reads it as false and is dispatched again.
      if (downloadInfo.status != DownloadStatus.STATUS_SUCCESSFUL && downloadInfo.status != DownloadStatus.STATUS_FAILED) {
        // Not complete; ignore.
        continue;
      }

      if (downloadExtras.getBoolean(FileDownloader.DownloadState.completionEventSentKey, false)) {
        // Completion event already sent; ignore.
        continue;
      }

      // This means we probably missed a callback.
      DebugLogger.debug("DownloadedFileConsistencyChecker", "Download %d was complete but we missed the event.", downloadId);
      metricsLogger.get().incrementCounter("/download/errors/missed_download_completion_event");
      // This reruns the normal completion path, making the same call that DownloadCallbackWorker
      // makes.
      fileDownloader.get().onDownloadComplete(downloadId);
    }
  }

  private boolean isClaimed(DownloadInfo downloadInfo) {
    for (DownloadFilter filter : ownerFilters) {
      if (filter.accepts(downloadInfo)) {
        return true;
      }
    }
    return false;
  }

  private boolean isInDownloadDir(String downloadPath) {
    // A file is in the area in one of two ways: it is an .apk directly in downloadDirectory, or it
    // sits at any depth under fileDownloaderDirectory, whose ancestors the loop walks one by one.
    // For example, app.apk directly in the download directory matches, app.txt there does not, and
    // fileDownloader/x/y.bin matches.
    File dir = new File(downloadPath).getParentFile();
    if (isSameFile(dir, downloadDirectory)) {
      // only *.apk files in the download dir are considered Oxygen downloads
      if (downloadPath.endsWith(".apk")) {
        return true;
      }
    }

    while (dir != null) {
      if (isSameFile(dir, fileDownloaderDirectory)) {
        return true;
      }
      dir = dir.getParentFile();
    }
    return false;
  }

  private boolean isSameFile(File a, File b) {
    if (a == null || b == null) {
      return false;
    }

    try {
      // Canonical paths resolve symlinks and . or .. segments, so equivalent paths compare equal.
      return a.getCanonicalPath().equals(b.getCanonicalPath());
    } catch (IOException e) {
      // something's really fucked, just lie
      return false;
    }
  }

  @Override
  public String getName() {
    return "DownloadedFileConsistencyChecker";
  }

  private File downloadDirectory;
  private File fileDownloaderDirectory;

  private final com.facebook.inject.Provider<FileDownloader> fileDownloader;
  private final com.facebook.inject.Provider<Context> context;
  private final Set<DownloadFilter> ownerFilters;
  private final com.facebook.inject.Provider<CountersStore> metricsLogger;
  private final com.facebook.inject.Provider<com.facebook.oxygen.common.analytics.AnalyticsLogger> analytics;

  private com.facebook.inject.InjectionContext injectionScope;
}
