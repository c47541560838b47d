/*
 * Runs on the background executor: it removes one download by id and then queues a reload, so the
 * list no longer shows the removed entry.
 */
package com.facebook.oxygen.appmanager.devex.ui.download;

class RemoveDownloadRunnable implements Runnable {

  final long downloadId;
  final DownloadListFragment fragment;

  RemoveDownloadRunnable(DownloadListFragment fragment, long downloadId) {
    this.fragment = fragment;
    this.downloadId = downloadId;
  }

  @Override public void run() {
    fragment.fileDownloader.get().remove(downloadId);

    fragment.loadDownloads();
  }
}
