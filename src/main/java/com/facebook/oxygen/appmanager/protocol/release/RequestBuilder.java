package com.facebook.oxygen.appmanager.protocol.release;

import com.facebook.preloads.platform.support.http.method.ApiRequest;

/**
 * Hands each release protocol method a fresh request builder.
 */
public class RequestBuilder {
  public ApiRequest.Builder newBuilder() {
    return new ApiRequest.Builder();
  }
}
