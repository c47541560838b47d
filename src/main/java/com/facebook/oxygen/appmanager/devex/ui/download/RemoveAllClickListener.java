/*
 * Handles clicks on the remove-all button by forwarding to removeAllDownloads, which queues the
 * actual removals on the background executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.download;

import android.view.View;

class RemoveAllClickListener implements View.OnClickListener {

  final DownloadListFragment fragment;

  RemoveAllClickListener(DownloadListFragment fragment) {
    this.fragment = fragment;
  }

  @Override public void onClick(View v) {
    fragment.removeAllDownloads();
  }
}
