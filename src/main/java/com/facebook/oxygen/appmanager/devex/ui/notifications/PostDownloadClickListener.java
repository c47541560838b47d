/*
 * Handles a click by asking the fragment to move every tracked test record to
 * POST_DOWNLOAD_PROCESSING. The store writes happen later on the background executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.notifications;

import android.view.View;

import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;

class PostDownloadClickListener implements View.OnClickListener {
  final NotifTestFragment fragment;

  PostDownloadClickListener(NotifTestFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    fragment.setUpdateStateAsync(UpdateInfoContract.UpdateState.POST_DOWNLOAD_PROCESSING);
  }
}
