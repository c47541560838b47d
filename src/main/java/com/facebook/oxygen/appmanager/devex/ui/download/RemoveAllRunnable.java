/*
 * Runs on the background executor: it removes each download that getAllDownloads reports at that
 * moment, one at a time.
 */
package com.facebook.oxygen.appmanager.devex.ui.download;

import com.facebook.oxygen.appmanager.download.DownloadInfo;

class RemoveAllRunnable implements Runnable {

  final DownloadListFragment fragment;

  RemoveAllRunnable(DownloadListFragment fragment) {
    this.fragment = fragment;
  }

  @Override public void run() {
    for (DownloadInfo downloadInfo : fragment.fileDownloader.get().getAllDownloads()) {
      fragment.fileDownloader.get().remove(downloadInfo.downloadId);
    }

    // Reloads only after the last removal, so the list reflects every removal made in the loop.
    fragment.loadDownloads();
  }
}
