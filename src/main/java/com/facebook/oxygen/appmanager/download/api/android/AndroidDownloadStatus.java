/*
 * Snapshot of one platform DownloadManager row, built by AndroidDownloadManager.readDownload from
 * the id, status, reason, URI, local URI, total size, bytes so far and last-modified columns. All
 * of its fields are final.
 */
package com.facebook.oxygen.appmanager.download.api.android;

import com.google.common.base.Optional;

/**
 * Describes the status of a download in the {@code AndroidDownloadManager}.
 */
public class AndroidDownloadStatus {
  public final long id;
  public final int status;
  public final int reason;
  public final String uri;
  /**
   * Absent when the row's local URI column was null.
   */
  public final Optional<String> localUri;
  public final long totalSize;
  public final long bytesSoFar;
  public final long lastModified;

  public AndroidDownloadStatus(
      long id,
      int status, int reason, String uri,
      Optional<String> localUri,
      long totalSize,
      long bytesSoFar,
      long lastModified){
    this.id = id;
    this.status = status;
    this.reason = reason;
    this.uri = uri;
    this.localUri = localUri;
    this.totalSize = totalSize;
    this.bytesSoFar = bytesSoFar;
    this.lastModified = lastModified;
  }
}
