/*
 * On click, passes the fragment's current release and the explicit-approval policy to the update
 * service client's updateRelease call, in the same way as the silent and auto-approval buttons.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.view.View;

import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;

class ExplicitApprovalClickListener implements View.OnClickListener {
  final ReleaseInfoFragment fragment;

  ExplicitApprovalClickListener(ReleaseInfoFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    fragment.updateManagerProvider.get().updateRelease(
        fragment.releaseInfo, UpdateInfoContract.Policy.EXPLICIT_APPROVAL);
  }
}
