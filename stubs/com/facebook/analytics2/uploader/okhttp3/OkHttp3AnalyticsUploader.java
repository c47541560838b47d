// Stand-in for the maker's analytics library (analytics2): the OkHttp 3 batch uploader.
package com.facebook.analytics2.uploader.okhttp3;

import android.content.Context;

import java.io.IOException;

import javax.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Posts a JSON batch of events to the app's upload URL; the app supplies client and auth. */
public abstract class OkHttp3AnalyticsUploader {

  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

  protected final Context context;

  public OkHttp3AnalyticsUploader(Context context) {
    this.context = context;
  }

  protected abstract Object getRequestTag();

  protected abstract String getUploadUrl();

  protected abstract OkHttpClient getHttpClient();

  protected abstract @Nullable String getHost();

  protected abstract boolean isAuthEnabled();

  protected abstract @Nullable String getAccessToken();

  /** Sends one batch; throws if the server does not accept it. */
  public void upload(String batch) throws IOException {
    Request.Builder request = new Request.Builder()
        .url(getUploadUrl())
        .tag(getRequestTag())
        .post(RequestBody.create(JSON, batch));
    String host = getHost();
    if (host != null) {
      request.header("Host", host);
    }
    if (isAuthEnabled()) {
      String token = getAccessToken();
      if (token != null) {
        request.header("Authorization", "OAuth " + token);
      }
    }
    try (Response response = getHttpClient().newCall(request.build()).execute()) {
      if (!response.isSuccessful()) {
        throw new IOException("Upload failed: HTTP " + response.code());
      }
    }
  }
}
