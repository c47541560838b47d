/*
 * Runs reloadDownloads. loadDownloads submits it to the background executor so that fetching
 * downloads stays off the UI thread.
 */
package com.facebook.oxygen.appmanager.devex.ui.download;

class RefreshRunnable implements Runnable {

  final DownloadListFragment fragment;

  RefreshRunnable(DownloadListFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    fragment.reloadDownloads();
  }
}
