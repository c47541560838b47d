/*
 * Runs on the UI executor after a background reload, setting the summary count and replacing the
 * adapter's items with the sorted list. The list is an untyped List and is passed to setItems as
 * it is.
 */
package com.facebook.oxygen.appmanager.devex.ui.download;

import java.util.List;

class UpdateListRunnable implements Runnable {

  final DownloadListFragment fragment;
  final List allDownloads;

  UpdateListRunnable(DownloadListFragment fragment, List allDownloads) {
    this.fragment = fragment;
    this.allDownloads = allDownloads;
  }

  @Override public void run() {
    fragment.summaryView.setText("Downloads: " + allDownloads.size());
    fragment.adapter.setItems(allDownloads);
  }
}
