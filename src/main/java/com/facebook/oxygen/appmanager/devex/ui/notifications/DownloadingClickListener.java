/*
 * Handles a click by asking the fragment to move every tracked test record to DOWNLOADING. The
 * store writes happen later on the background executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.notifications;

import android.view.View;

import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;

class DownloadingClickListener implements View.OnClickListener {
  final NotifTestFragment fragment;

  DownloadingClickListener(NotifTestFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    fragment.setUpdateStateAsync(UpdateInfoContract.UpdateState.DOWNLOADING);
  }
}
