/*
 * Immutable snapshot of a multi-file download: its id, extras, the infos of its file downloads,
 * byte progress, status and reason. equals and hashCode cover all seven fields, so two snapshots
 * are equal only when every field matches.
 */
package com.facebook.oxygen.appmanager.download.multifile;

import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.download.DownloadReason;
import com.facebook.oxygen.appmanager.download.DownloadStatus;
import com.facebook.oxygen.common.extras.Extras;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

public class MultiFileDownloadInfo {

  public final long multiFileDownloadId;
  public final Extras extras;
  public final ImmutableList<DownloadInfo> downloadInfos;
  /**
   * currentSize and totalSize are stored as given; nothing here checks that currentSize stays
   * within totalSize.
   */
  public final long currentSize;
  public final long totalSize;
  public final DownloadStatus status;
  public final DownloadReason reason;

  public MultiFileDownloadInfo(
      final long multiFileDownloadId,
      final Extras extras,
      final ImmutableList<DownloadInfo> downloadInfos,
      final long currentSize,
      final long totalSize,
      final DownloadStatus status,
      final DownloadReason reason) {
    this.multiFileDownloadId = multiFileDownloadId;
    this.extras = extras;
    this.downloadInfos = downloadInfos;
    this.currentSize = currentSize;
    this.totalSize = totalSize;
    this.status = status;
    this.reason = reason;
  }

  @Override
  public String toString() {
    // Each part ends with a comma, so the output ends like reason=X,} with a trailing comma before
    // the brace.
    String downloadIdString = "multiFileDownloadId=" + multiFileDownloadId + ",";
    String extrasString = "extras=" + extras + ",";
    String downloadInfosString = "downloadInfos=" + downloadInfos + ",";
    String currentSizeString = "currentSize=" + currentSize + ",";
    String totalSizeString = "totalSize=" + totalSize + ",";
    String statusString = "status=" + status + ",";
    String reasonString = "reason=" + reason + ",";
    return "MultiFileDownloadInfo{"
        + downloadIdString
        + extrasString
        + downloadInfosString
        + currentSizeString
        + totalSizeString
        + statusString
        + reasonString
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }
    // instanceof also admits subclasses of MultiFileDownloadInfo.
    if (!(o instanceof MultiFileDownloadInfo)) {
      return false;
    }
    final MultiFileDownloadInfo that = (MultiFileDownloadInfo) o;
    // status and reason are compared by reference with ==, while extras and downloadInfos use
    // equals. That side's extras is the receiver of the call, so that.extras must be non-null.
    return that.multiFileDownloadId == this.multiFileDownloadId
        && that.extras.equals(this.extras)
        && that.downloadInfos.equals(this.downloadInfos)
        && that.totalSize == this.totalSize
        && that.currentSize == this.currentSize
        && that.status == this.status
        && that.reason == this.reason;
  }

  @Override
  public int hashCode() {
    // Uses the same seven fields as equals, so equal snapshots get equal hash codes. Guava's
    // varargs hashCode boxes the long values.
    return Objects.hashCode(multiFileDownloadId,
        extras,
        downloadInfos,
        currentSize,
        totalSize,
        status,
        reason);
  }
}
