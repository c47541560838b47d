/*
 * On click, asks the update service client to update the fragment's current release under the
 * auto-approval policy; the silent and explicit buttons differ only in the policy they pass.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.view.View;

import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;

class AutoApprovalClickListener implements View.OnClickListener {
  final ReleaseInfoFragment fragment;

  AutoApprovalClickListener(ReleaseInfoFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    fragment.updateManagerProvider.get().updateRelease(
        fragment.releaseInfo, UpdateInfoContract.Policy.AUTO_APPROVAL);
  }
}
