package com.facebook.oxygen.appmanager.download.api.android;

/**
 * A runnable that removes the download from {@code DownloadManager}.
 */
class RemoveDownloadTask implements Runnable {
  final AndroidDownloadManager manager;
  final long downloadId;

  RemoveDownloadTask(AndroidDownloadManager manager, long downloadId) {
    this.manager = manager;
    this.downloadId = downloadId;
  }

  @Override
  public void run() {
    // Runs may repeat for the same id; an IllegalArgumentException from remove is only logged.
    manager.removeFromDownloadManager(downloadId);
  }
}
