package com.facebook.preloads.platform.support.http.client;

import java.io.IOException;

/**
 * Denotes that the network request was interrupted due to restricted network mode.
 */
public class RestrictedNetworkException extends IOException {
  /**
   * An IOException, so OkHttp callers handle a block like any other I/O failure; the message is
   * the URL.
   */
  public RestrictedNetworkException(String url) {
    super(url);
  }
}
