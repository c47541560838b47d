/*
 * Wraps the platform DownloadManager. Requests are built and enqueued through the inner
 * DownloadRequestBuilder, rows are read into AndroidDownloadStatus values through readDownload,
 * and downloads are removed with retries that RemoveDownloadTask runs on a scheduled executor.
 * Every collaborator is held as a provider, and get() is called on it at each use. Both query
 * methods report a null or empty cursor through counters and the error logger and return an empty
 * result instead of throwing.
 */
package com.facebook.oxygen.appmanager.download.api.android;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.download.api.request.DownloadRequest;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.preloads.platform.common.counters.CountersStore;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Android-specific implementation of the downloader manager.
 */
public class AndroidDownloadManager {
  private InjectionContext scope;
  private final Provider<android.content.Context> context;
  private final Provider<android.app.DownloadManager> downloadManager;
  private final Provider<ScheduledExecutorService> scheduler;
  private final Provider<ErrorLogger> errorReporter;
  private final Provider<CountersStore> logger;
  private final Provider<DownloadRequestFactory> requestFactory;

  /**
   * Enters the injector scope for the constructor's provider lookups and exits it in finally, even
   * if construction throws.
   */
  public static final AndroidDownloadManager create(InjectionContext injector,
      Object key) {
    try {
      InjectorRegistry.enterScope(injector);
      return new AndroidDownloadManager(injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }
  public AndroidDownloadManager(InjectionContext injector) {
    // A child context wraps the given injector, and every provider below is looked up against it.
    this.scope = new InjectionContext(0, injector);
    this.context = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, scope);
    this.downloadManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.DOWNLOAD_MANAGER,
        scope);
    this.scheduler = InjectorRegistry.getProvider(BindingIds.BindingKeys.SCHEDULED_EXECUTOR_SERVICE,
        scope);
    this.errorReporter = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER,
        scope);
    this.logger = InjectorRegistry.getProvider(BindingIds.BindingKeys.COUNTERS_STORE,
        scope);
    this.requestFactory = InjectorRegistry.getProvider(BindingIds.BindingKeys
        .DOWNLOAD_REQUEST_FACTORY_ID,
        scope);
  }

  /**
   * Each call returns a new builder. The builder is an inner-class instance, so it reaches this
   * manager's providers.
   */
  public DownloadRequestBuilder newRequestBuilder() {
    return new DownloadRequestBuilder();
  }

  /**
   * Removes the download with the given ID now and again after one and five seconds.
   */
  public void scheduleRemoval(long downloadId) {
    // One task instance is scheduled twice. It holds only this manager and the id, so both runs do
    // the same work, giving three remove attempts in total.
    removeFromDownloadManager(downloadId);
    RemoveDownloadTask removeDownloadTask = new RemoveDownloadTask(this, downloadId);
    scheduler.get().schedule(
        removeDownloadTask,
        1,
        TimeUnit.SECONDS);
    scheduler.get().schedule(
        removeDownloadTask,
        5,
        TimeUnit.SECONDS);
  }

  /**
   * Removes the download with the given download ID from the root DownloadManager.
   */
  final void removeFromDownloadManager(long downloadId) {
    // An IllegalArgumentException from remove is logged and swallowed, so a failed attempt does
    // not stop the later scheduled ones.
    try {
      downloadManager.get().remove(downloadId);
    } catch (IllegalArgumentException ie) {
      errorReporter.get().logError("AndroidDownloadManager_FAILED_TO_REMOVE",
          "Failed to remove download from DownloadManager",
          ie);
    }
  }

  /** Fetches the download with the given {@code downloadId}. */
  public Optional<AndroidDownloadStatus> getDownload(long downloadId) {
    // Only the first row of the id-filtered query is read.
    DownloadManager.Query q = new DownloadManager.Query();
    q.setFilterById(downloadId);
    Cursor cursor = downloadManager.get().query(q);
    // A null cursor gives a warning plus a counter and maps to absent, the same result a missing
    // download gives.
    if (cursor == null) {
      errorReporter.get().logWarning("AndroidDownloadManager_CATEGORY_NULL_CURSOR",
          "Cursor is null for " + downloadId);
      logger.get().incrementCounter("/android_download_manager/missing_download/null_cursor");
      return Optional.absent();
    }

    try {
      // An empty cursor means no matching download. It only increments a counter and does not log
      // a warning.
      if (!cursor.moveToFirst()) {
        logger.get().incrementCounter(
            "/android_download_manager/missing_download/empty_cursor");
        return Optional.absent();
      }

      return Optional.of(readDownload(cursor));
    } finally {
      // Once a cursor exists it is closed on every path, including when readDownload throws.
      cursor.close();
    }
  }

  /**
   * Returns a new list that is never null. It is empty when the cursor is null or has no rows.
   */
  public List<AndroidDownloadStatus> getAllDownloads() {
    List<AndroidDownloadStatus> downloads = new ArrayList<>();
    DownloadManager.Query q = new DownloadManager.Query();
    Cursor cursor = downloadManager.get().query(q);
    if (cursor == null) {
      errorReporter.get().logWarning("AndroidDownloadManager_CATEGORY_NULL_CURSOR",
          "Cursor is null.");
      logger.get().incrementCounter("/android_download_manager/missing_download/null_cursor");
      return downloads;
    }

    try {
      // A false from moveToFirst means zero rows. Otherwise the do-while reads the first row
      // before advancing, so no row is skipped.
      if (!cursor.moveToFirst()) {
        logger.get().incrementCounter("/android_download_manager/missing_download/empty_cursor");
      } else {
        do {
          downloads.add(readDownload(cursor));
        } while (cursor.moveToNext());
      }
    } finally {
      cursor.close();
    }

    return downloads;
  }

  /**
   * Maps the cursor's current row, so the caller must already have positioned it on a row. Column
   * indexes are looked up again on every call.
   */
  private AndroidDownloadStatus readDownload(Cursor cursor) {
    Preconditions.checkNotNull(cursor);
    int idColumn = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_ID);
    int statusColumn = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS);
    int reasonColumn = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_REASON);
    int uriColumn = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_URI);
    int localUriColumn = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_LOCAL_URI);
    int totalSizeColumn = cursor.getColumnIndex(android.app.DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
    int bytesSoFarColumn = cursor.getColumnIndex
        (android.app.DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
    int lastModifiedColumn = cursor.getColumnIndex(
        android.app.DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP);

    long availableId = cursor.getLong(idColumn);
    int status = cursor.getInt(statusColumn);
    int reason = cursor.getInt(reasonColumn);
    String uri = cursor.getString(uriColumn);
    String localUri = cursor.getString(localUriColumn);
    long totalSize = cursor.getLong(totalSizeColumn);
    long bytesSoFar = cursor.getLong(bytesSoFarColumn);
    long lastModified = cursor.getLong(lastModifiedColumn);
    // A null local URI column becomes Optional.absent through fromNullable. All other values are
    // passed through unchanged.
    return new AndroidDownloadStatus(availableId,
        status, reason, uri,
        Optional.fromNullable(localUri),
        totalSize, bytesSoFar, lastModified);
  }

  /**
   * A builder for download request.
   */
  public class DownloadRequestBuilder implements DownloadRequest {
    /**
     * The booleans start false, so a request allows neither roaming nor metered networks unless
     * one of the setters is called.
     */
    private Uri remoteUri;
    private Uri localUri;
    private boolean allowRoaming;
    private boolean allowMetered;
    /**
     * The multimap keeps several values under one header name but drops an exact repeat of a key
     * and value pair.
     */
    private final SetMultimap<String, String> headers =
        HashMultimap.create();

    /**
     * The interface setters delegate to the store and put methods, which return the concrete
     * builder type so calls can be chained.
     */
    @Override
    public DownloadRequest addHeader(String key, String value) {
      return putHeader(key, value);
    }

    @Override
    public DownloadRequest setLocalUri(Uri destUri) {
      return storeLocalUri(destUri);
    }

    @Override
    public DownloadRequest setAllowedOverMetered(boolean allowMetered) {
      return storeMetered(allowMetered);
    }

    @Override
    public DownloadRequest setRemoteUri(Uri downloadUri) {
      return storeRemoteUri(downloadUri);
    }

    @Override
    public DownloadRequest setAllowedOverRoaming(boolean allowRoaming) {
      return storeRoaming(allowRoaming);
    }


    /** Specifies a remote uri of the downloaded file. Required. */
    public DownloadRequestBuilder storeRemoteUri(Uri downloadUri) {
      this.remoteUri = downloadUri;
      return this;
    }

    /** Specifies a uri to store the downloaded file. Required. */
    public DownloadRequestBuilder storeLocalUri(Uri destUri) {
      this.localUri = destUri;
      return this;
    }

    public DownloadRequestBuilder storeRoaming(boolean allowRoaming){
      this.allowRoaming = allowRoaming;
      return this;
    }

    public DownloadRequestBuilder storeMetered(boolean allowMetered) {
      this.allowMetered = allowMetered;
      return this;
    }

    public DownloadRequestBuilder putHeader(String key, String value) {
      headers.put(key, value);
      return this;
    }


    @Override
    public long enqueue() {
      // Neither URI has a default, so both setters must be called before enqueue.
      Preconditions.checkState(remoteUri != null, "Remote URI not specified.");
      Preconditions.checkState(localUri != null, "Local URI not specified.");

      // The factory creates the platform Request, and the destination, visibility and network
      // rules are then applied to it in place.
      DownloadManager.Request downloadRequest = requestFactory.get().createRequest(remoteUri);
      downloadRequest.setDestinationUri(localUri);
      downloadRequest.setVisibleInDownloadsUi(false);
      // Asks for a hidden notification, which applyNotificationVisibility may change to visible.
      applyNotificationVisibility(downloadRequest, DownloadManager.Request.VISIBILITY_HIDDEN);
      boolean allowedOverMetered = allowMetered;
      downloadRequest.setAllowedOverMetered(allowedOverMetered);
      downloadRequest.setAllowedOverRoaming(allowRoaming);
      // Mobile networks are only allowed when the download may use metered networks.
      if (allowedOverMetered) {
        // For example, storeMetered(true) gives NETWORK_MOBILE | NETWORK_WIFI, while the default
        // false leaves only NETWORK_WIFI, even when roaming is allowed.
        downloadRequest.setAllowedNetworkTypes(
            DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
      } else {
        downloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
      }
      // Each stored key and value pair becomes one request header, in the hash multimap's
      // unspecified iteration order.
      for (Map.Entry<String, String> entry : headers.entries()) {
          downloadRequest.addRequestHeader(entry.getKey(), entry.getValue());
      }
      // Returns the id assigned by the platform manager, which is the id that getDownload and
      // scheduleRemoval take.
      return downloadManager.get().enqueue(downloadRequest);
    }

    void applyNotificationVisibility(DownloadManager.Request request, int visibility) {
      // The permission is checked against the injected context each time a request is enqueued.
      int permission = ((Context) context.get()).checkCallingOrSelfPermission(
          "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION");
      // Hiding the notification requires the DOWNLOAD_WITHOUT_NOTIFICATION permission.
      if (visibility == DownloadManager.Request.VISIBILITY_HIDDEN
          && permission != PackageManager.PERMISSION_GRANTED) {
        visibility = DownloadManager.Request.VISIBILITY_VISIBLE;
      }

      // For example, VISIBILITY_HIDDEN without the permission becomes VISIBILITY_VISIBLE. Any
      // other requested visibility passes through unchanged.
      request.setNotificationVisibility(visibility);
    }
  }
}
