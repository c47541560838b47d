package com.facebook.oxygen.appmanager.download;

import com.facebook.debug.log.DebugLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.downloadmanager.zerorating.ZeroRatingController;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;
import com.google.common.util.concurrent.ListeningExecutorService;

/**
 * A periodic task that lets started downloads use metered networks while zero rating is active.
 */
public class ZeroTokenRefresher implements PeriodicWorkTask {

  private InjectionContext scope;

  /** The executor the zero rating check reports back on. */
  private final Provider<ListeningExecutorService> executor;

  /** Used to determine if zero rating is active or not. */
  final Provider<ZeroRatingController> zeroRatingController;

  /** The file downloader. */
  private final Provider<FileDownloader> fileDownloader;

  public static final ZeroTokenRefresher create(InjectionContext injector,
      Object key) {
    // The injector is pushed only while the constructor runs and is popped in finally, even if
    // construction throws.
    try {
      InjectorRegistry.enterScope(injector);
      return new ZeroTokenRefresher(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public ZeroTokenRefresher(InjectionContext injector) {
    this.scope = new InjectionContext(0, injector);
    this.executor = InjectorRegistry.getProvider(BindingIds.BindingKeys.BACKGROUND_EXECUTOR,
        this.scope);
    this.zeroRatingController = InjectorRegistry.getProvider(
        BindingIds.BindingKeys.ZERO_RATING_CONTROLLER_ID, this.scope);
    this.fileDownloader = InjectorRegistry.getProvider(
        BindingIds.BindingKeys.FILE_DOWNLOADER_ID, this.scope);
  }

  @Override
  public void run() {
    // No download is touched here; ZeroTokenRefreshTask, handed to a() with the background
    // executor, checks zero rating and updates downloads later.
    zeroRatingController.get().refreshTokenAsync().addListener(
        new ZeroTokenRefreshTask(this), executor.get());
  }

  /**
   * Called from ZeroTokenRefreshTask once zero rating is active. Only downloads with fromCatalyst
   * set and a real id are changed, and each keeps its own roaming setting.
   */
  final void refreshEligibleDownloads() {
    for (DownloadInfo downloadInfo : fileDownloader.get().getAllDownloads()) {
      if (!downloadInfo.fromCatalyst || downloadInfo.downloadId == -1) {
        // Skip downloads that are not flagged or have not started yet.
        continue;
      }

      // Only metered access is widened; roaming is passed through unchanged and the reason is
      // recorded as ZERO_RATING.
      fileDownloader.get().updateNetworkRestriction(
          downloadInfo.downloadId, /* allowedOverMetered= */ true,
          downloadInfo.allowedOverRoaming,
          FileDownloader.NetworkRestrictionUpdateReason.ZERO_RATING);

      DebugLogger.debug("ZeroTokenRefresher", "Download is eligible for special pricing: %s",
          downloadInfo);
    }
  }

  @Override
  public String getName() {
    return "ZeroTokenRefresher";
  }
}
