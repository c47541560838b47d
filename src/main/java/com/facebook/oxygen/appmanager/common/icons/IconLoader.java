/*
 * Supplies a loader result that is the file path of a cached icon image. onStartLoading delivers
 * the path of the existing cache file at once when that file exists and is at most 30 days old.
 * Otherwise it forces a background load, which downloads the URL with OkHttp and writes the body
 * into that same file. Both paths find the file through getCacheFile, so the key given to the
 * constructor decides the file name. The result is the cache file's absolute path, or null when no
 * URL was given.
 */
package com.facebook.oxygen.appmanager.common.icons;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.facebook.debug.log.DebugLogger;
import com.facebook.preloads.platform.support.http.request.RequestContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** It loads application icons from a internal cache or downloads it from the internet. */
public class IconLoader extends AsyncTaskLoader<String> {
  private static final String TAG = "ApplicationIconLoader";

  // Icons will be refreshed after every 30 days
  private static final long ICON_MAX_CACHE_DURATION_MS = 30L * 24L * 60L * 60L * 1000L;

  /** Tag attached to each download request. */
  private final RequestContext httpConfig = new RequestContext(61166);

  Context context;
  OkHttpClient client;
  String iconKey;
  String url;

  public IconLoader(Context context, OkHttpClient client, String iconPackageName, String iconUrl) {
    super(context);
    this.client = client;
    this.context = context;
    this.iconKey = iconPackageName;
    this.url = iconUrl;
  }

  @Override
  public String loadInBackground() {
    return downloadIcon();
  }

  /**
   * Runs synchronously on the loader's background thread. Any IOException, including a non-success
   * HTTP status, is logged rather than thrown. The cache path is returned either way, so a caller
   * gets a path even when no new bytes were written.
   */
  public String downloadIcon() {
    if (url == null) return null;
    Request req = new Request.Builder().url(url).tag(httpConfig).build();
    File file = getCacheFile(context, iconKey);
    FileOutputStream iconOutputStream = null;
    try {
      Response resp = client.newCall(req).execute();
      if (!resp.isSuccessful()) {
        // The response is closed before throwing because the catch block below closes only the
        // output stream.
        resp.close();
        throw new IOException("Failed to download file: " + resp);
      }
      // Write the file to icon cache folder
      iconOutputStream = new FileOutputStream(file);
      // The whole body is read into memory before it is written.
      iconOutputStream.write(resp.body().bytes());
      iconOutputStream.close();
    } catch (IOException ex) {
      if (iconOutputStream != null) {
        try {
          iconOutputStream.close();
        } catch (IOException e) {
          DebugLogger.error(TAG, "Failed to close stream", e);
        }
        // Deletion happens only when the output stream was opened, that is after a failed write. A
        // failed request leaves any earlier cached file in place.
        file.delete();
      }
      DebugLogger.error(TAG, "Image download failed", ex);
    }
    return file.getAbsolutePath();
  }

  @Override
  protected void onStartLoading() {
    File file = getCacheFile(context, iconKey);
    // A file modified 31 days ago is stale and is downloaded again, while one modified 29 days ago
    // is delivered without a network call.
    if (file.exists() && !isStale(file)) {
      deliverResult(file.getAbsolutePath());
    } else {
      forceLoad();
    }
  }

  public static File getCacheFile(Context ctx, String iconKey) {
    File cacheDir = new File(ctx.getFilesDir(), "cache/icons");
    // Runs on every lookup so the directory exists before the download writes into it. The return
    // value is ignored because mkdirs returns false when the directory already exists.
    cacheDir.mkdirs();
    return new File(cacheDir, iconKey + ".jpg");
  }

  public boolean isStale(File file) {
    return (System.currentTimeMillis() - file.lastModified()) > ICON_MAX_CACHE_DURATION_MS;
  }
}
