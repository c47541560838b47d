/*
 * On click, asks the update service client to update the fragment's current release under the
 * silent policy, just as the auto and explicit buttons do with theirs.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.view.View;

import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;

class SilentUpdateClickListener implements View.OnClickListener {
  final ReleaseInfoFragment fragment;

  SilentUpdateClickListener(ReleaseInfoFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    fragment.updateManagerProvider.get().updateRelease(
        fragment.releaseInfo, UpdateInfoContract.Policy.SILENT);
  }
}
