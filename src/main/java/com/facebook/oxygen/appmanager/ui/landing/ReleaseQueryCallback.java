package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;

import java.util.concurrent.Callable;

/** Asks the server for the app's release, off the main thread; null when there is none. */
class ReleaseQueryCallback implements Callable<ReleaseInfo> {
  private final InstallActivity activity;
  private final PreloadedApp app;

  ReleaseQueryCallback(InstallActivity activity, PreloadedApp app) {
    this.activity = activity;
    this.app = app;
  }

  @Override
  public ReleaseInfo call() throws Exception {
    return activity.mUpdateInfoFetcher.fetchPreloadedReleaseInfo(app).orNull();
  }
}
