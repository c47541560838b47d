/*
 * On click, starts an install of the fragment's release as a user-initiated action, using the
 * fragment's shared default options, which have the forced flag set.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.view.View;

import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;

class InitiateUpdateClickListener implements View.OnClickListener {
  final ReleaseInfoFragment fragment;

  InitiateUpdateClickListener(ReleaseInfoFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    fragment.updateManagerProvider.get().installRelease(
        fragment.releaseInfo,
        UpdateInfoContract.Policy.USER_INITIATED,
        ReleaseInfoFragment.defaultUpdateOptions);
  }
}
