/*
 * Adapts one token fetch to Callable so ZeroRatingController can run it on its background
 * executor; networkType actually carries the refresh reason, and call returns the fetched
 * ZeroToken or null.
 */
package com.facebook.oxygen.common.downloadmanager.zerorating;

import com.facebook.oxygen.common.downloadmanager.zerorating.common.ZeroToken;

import java.util.concurrent.Callable;

class TokenFetchTask implements Callable {

  final ZeroRatingController controller;
  final String networkType;

  TokenFetchTask(ZeroRatingController controller, String networkType) {
    this.controller = controller;
    this.networkType = networkType;
  }

  @Override
  public Object call() {
    return fetchToken();
  }

  public ZeroToken fetchToken() {
    return controller.fetchToken(networkType);
  }
}
