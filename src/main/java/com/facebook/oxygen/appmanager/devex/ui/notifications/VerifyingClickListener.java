/*
 * Handles a click by asking the fragment to move every tracked test record to VERIFYING. The store
 * writes happen later on the background executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.notifications;

import android.view.View;

import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;

class VerifyingClickListener implements View.OnClickListener {
  final NotifTestFragment fragment;

  VerifyingClickListener(NotifTestFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    fragment.setUpdateStateAsync(UpdateInfoContract.UpdateState.VERIFYING);
  }
}
