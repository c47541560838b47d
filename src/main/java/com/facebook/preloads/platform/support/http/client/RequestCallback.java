package com.facebook.preloads.platform.support.http.client;

import okhttp3.Request;

/** The observer for requests blocked by the restricted mode. */
public interface RequestCallback {
  /** Called when a {@code request} was blocked in the restricted mode. */
  void onRestrictedRequest(Request request);
}
