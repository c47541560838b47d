package com.facebook.oxygen.appmanager.nekodirect.progress;

import android.content.ContentUris;
import android.net.Uri;

import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.oxygen.appmanager.download.DownloadStatus;
import com.facebook.oxygen.preloads.sdk.api.PreloadsApi;
import com.google.common.base.Optional;

/**
 * Turns the download callbacks of the updates that {@link ProgressContentProvider} tracks into
 * change notifications on each update's uri, and stops tracking a download once it has ended.
 */
class DownloadProgressListener
    implements com.facebook.oxygen.appmanager.download.DownloadProgressListener {
  private static final Uri UPDATE_URI =
      Uri.parse("content://" + PreloadsApi.SETTINGS_CONTENT_AUTHORITY + "/update");

  private final ProgressContentProvider provider;

  DownloadProgressListener(ProgressContentProvider provider) {
    this.provider = provider;
  }

  @Override
  public void onChanged(long downloadId) {
    final Long updateId;
    synchronized (provider.downloadToUpdateMap) {
      updateId = provider.downloadToUpdateMap.get(downloadId);
    }
    // Downloads that are not tracked are ignored.
    if (updateId == null) {
      return;
    }
    Optional<DownloadInfo> info = provider.downloadManager.getDownloadInfo(downloadId);
    if (!info.isPresent()
        || info.get().status == DownloadStatus.STATUS_FAILED
        || info.get().status == DownloadStatus.STATUS_SUCCESSFUL) {
      provider.stopTracking(updateId);
    }
    provider.contentResolver.notifyChange(ContentUris.withAppendedId(UPDATE_URI, updateId), null);
  }
}
