/*
 * Handles taps on a whole row. It keeps the DownloadInfo bound in getView and opens the details
 * screen for that download id through the adapter's fragment.
 */
package com.facebook.oxygen.appmanager.devex.ui.download;

import android.view.View;

import com.facebook.oxygen.appmanager.download.DownloadInfo;

class RowClickListener implements View.OnClickListener {

  final DownloadInfo item;
  final DownloadListFragment.DownloadListAdapter adapter;

  RowClickListener(DownloadListFragment.DownloadListAdapter adapter, DownloadInfo item) {
    this.adapter = adapter;
    this.item = item;
  }

  @Override public void onClick(View v) {
    adapter.fragment.openDetails(item.downloadId);
  }
}
