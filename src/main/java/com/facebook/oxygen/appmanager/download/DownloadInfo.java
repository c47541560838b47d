/*
 * Immutable value object describing one download: its ids, status and reason, remote and optional
 * local URI, network permissions, byte counts, last-modified time and extras. Every field is final
 * and set once in the constructor, and toString builds a debug string with Guava's
 * MoreObjects.toStringHelper.
 */
package com.facebook.oxygen.appmanager.download;

import com.facebook.oxygen.common.extras.Extras;

/**
 * Holds information about a download.
 */
public class DownloadInfo {
  public final long downloadId;
  public final boolean fromCatalyst;

  public final DownloadStatus status;
  public final DownloadReason reason;

  public final String remoteUri;
  /**
   * Absent when no local location is known; DownloadedFileConsistencyChecker skips downloads that
   * lack it.
   */
  public final com.google.common.base.Optional<String> localUri;

  public final boolean allowOverMetered;
  public final boolean allowedOverRoaming;

  /**
   * DownloadDebugDumper divides currentSize by totalSize to print a completion percentage.
   */
  public final long totalSize;
  public final long currentSize;
  public final long lastModified;

  public final Extras extras;

  public DownloadInfo(long downloadId,
                      boolean fromCatalyst,
                      DownloadStatus status,
                      DownloadReason reason,
                      String remoteUri,
                      com.google.common.base.Optional<String> localUri,
                      boolean allowOverMetered,
                      boolean allowedOverRoaming,
                      long totalSize,
                      long currentSize,
                      long lastModified,
                      Extras extras) {
    this.downloadId = downloadId;
    this.fromCatalyst = fromCatalyst;
    this.status = status;
    this.reason = reason;
    this.remoteUri = remoteUri;
    this.localUri = localUri;
    this.allowOverMetered = allowOverMetered;
    this.allowedOverRoaming = allowedOverRoaming;
    this.totalSize = totalSize;
    this.currentSize = currentSize;
    this.lastModified = lastModified;
    this.extras = extras;
  }

  @Override
  public String toString() {
    // The string leaves out fromCatalyst, remoteUri and lastModified, and labels localUri as
    // "uri". Calling status.name() and reason.name() requires both to be non-null.
    return com.google.common.base.MoreObjects.toStringHelper(DownloadInfo.class)
        .add("download_id", downloadId)
        .add("status", status.name())
        .add("reason", reason.name())
        .add("uri", localUri)
        .add("allowOverMetered", allowOverMetered)
        .add("allowedOverRoaming", allowedOverRoaming)
        .add("extras", extras)
        .add("currentSize", currentSize)
        .add("totalSize", totalSize)
        .toString();
  }
}
