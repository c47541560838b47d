/*
 * Wraps the client's blocking app-info fetch so that getAppInfoAsync can submit it to the
 * background executor, where call hands off to fetchAppInfo and then to getAppInfo.
 */
package com.facebook.oxygen.appmanager.protocol.release;

import com.facebook.oxygen.appmanager.sso.StringPair;

import java.util.concurrent.Callable;

/**
 * A Callable that fetches the app information
 */
class AppInfoCallable implements Callable<StringPair> {
  final ReleaseProtocolClient releaseProtocolClient;

  AppInfoCallable(ReleaseProtocolClient releaseProtocolClient) {
    this.releaseProtocolClient = releaseProtocolClient;
  }

  @Override
  public StringPair call() {
    return fetchAppInfo();
  }

  public StringPair fetchAppInfo() {
    return releaseProtocolClient.getAppInfo();
  }
}
