package com.facebook.oxygen.appmanager.ui.landing.fetch;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Runs the blocking fetch for one package; an IOException fails the submitted future.
 */
class ReleaseInfoCallable implements Callable<Optional<ReleaseInfo>> {
  final String packageName;
  final ReleaseInfoFetcher fetcher;

  ReleaseInfoCallable(ReleaseInfoFetcher fetcher, String packageName) {
    this.fetcher = fetcher;
    this.packageName = packageName;
  }

  @Override
  public Optional<ReleaseInfo> call() throws IOException {
    return fetcher.fetchReleaseInfo(packageName);
  }
}
