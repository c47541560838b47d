/*
 * Holds one download row as read by CatalystDownloadManager.readDownloadInfo: the id, the status
 * and reason codes, the remote URI and optional local URI, the network flags, the byte counts and
 * the last-modified value.
 */
package com.facebook.oxygen.appmanager.download.api.catalyst;

import com.google.common.base.Optional;

public class DownloadInfo {
  public DownloadInfo(
      final long id,
      final int status,
      int reason,
      final String remoteUri,
      final Optional<String> localUri,
      int allowedOverMetered,
      boolean allowedOverRoaming,
      final long totalSize,
      final long bytesSoFar,
      final long lastModified) {
    this.id = id;
    this.status = status;
    this.reason = reason;
    uri = remoteUri;
    this.localUri = localUri;
    this.allowedOverMetered = allowedOverMetered;
    this.allowedOverRoaming = allowedOverRoaming;
    this.totalSize = totalSize;
    this.bytesSoFar = bytesSoFar;
    this.lastModified = lastModified;
  }

  public final long id;
  public final int status;
  public final int reason;
  public final String uri;
  public final Optional<String> localUri;
  /**
   * Unlike the other fields, these two are not final, so holders can change them after
   * construction. The metered value is kept as the raw stored int.
   */
  public int allowedOverMetered;
  public boolean allowedOverRoaming;
  public final long totalSize;
  public final long bytesSoFar;
  public final long lastModified;
}
