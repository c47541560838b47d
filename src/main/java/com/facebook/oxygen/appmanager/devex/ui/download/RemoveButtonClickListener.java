/*
 * Handles taps on a row's action button. It keeps the DownloadInfo bound in getView and removes
 * that download through the adapter's fragment, whether the button reads "Remove" or "Cancel".
 */
package com.facebook.oxygen.appmanager.devex.ui.download;

import android.view.View;

import com.facebook.oxygen.appmanager.download.DownloadInfo;

class RemoveButtonClickListener implements View.OnClickListener {

  final DownloadInfo item;
  final DownloadListFragment.DownloadListAdapter adapter;

  RemoveButtonClickListener(DownloadListFragment.DownloadListAdapter adapter, DownloadInfo item) {
    this.adapter = adapter;
    this.item = item;
  }

  @Override public void onClick(View v) {
    adapter.fragment.removeDownload(item.downloadId);
  }
}
