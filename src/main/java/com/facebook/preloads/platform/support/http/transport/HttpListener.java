package com.facebook.preloads.platform.support.http.transport;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The observer for http requests results
 */
public interface HttpListener {
  /** Called when a response was received. */
  void onResponse(Request request, Response response);

  /**
   * Called when the request failed with an {@link IOException}.
   */
  void onFailure(Request request, IOException e);
}
