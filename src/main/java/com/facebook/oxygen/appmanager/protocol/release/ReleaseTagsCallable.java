/*
 * Binds one tags request to the client so that getReleaseTagsAsync can submit it to the executor.
 * On the worker thread, call runs getReleaseTags, which does the not-main-thread check, the init
 * wait and the profile sync before the request.
 */
package com.facebook.oxygen.appmanager.protocol.release;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseTagsRequest;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.Callable;

/**
 * A Callable that fetches the tags for a given release
 */
class ReleaseTagsCallable implements Callable<ImmutableList<String>> {
  final ReleaseProtocolClient releaseProtocolClient;
  /**
   * The same request object is passed unchanged on every call, so running this callable twice
   * sends identical requests.
   */
  final ReleaseTagsRequest request;

  ReleaseTagsCallable(ReleaseProtocolClient releaseProtocolClient, ReleaseTagsRequest request) {
    this.releaseProtocolClient = releaseProtocolClient;
    this.request = request;
  }

  @Override
  public ImmutableList<String> call() {
    return fetchReleaseTags();
  }

  public ImmutableList<String> fetchReleaseTags() {
    return releaseProtocolClient.getReleaseTags(request);
  }
}
