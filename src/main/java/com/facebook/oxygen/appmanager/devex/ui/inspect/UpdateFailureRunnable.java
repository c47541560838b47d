/*
 * Redraws a ModuleInfoFragment, then, for any state other than SUCCESS, shows the snapshot's
 * failed category if one is recorded.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.view.View;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.preloads.platform.common.util.text.StringUtils;

class UpdateFailureRunnable implements Runnable {
  final ModuleInfoFragment fragment;
  final UpdateInfo updateInfo;

  UpdateFailureRunnable(ModuleInfoFragment fragment, UpdateInfo updateInfo) {
    this.fragment = fragment;
    this.updateInfo = updateInfo;
  }

  @Override
  public void run() {
    fragment.updateViews();
    if (!updateInfo.getState().equals(UpdateInfoContract.UpdateState.SUCCESS)) {
      // The null default stands in when no category is stored.
      String failedCategory = updateInfo.getSnapshot().getFailedCategory(null);
      // When there is no category to show, the failure view is left as it was rather than hidden.
      if (!StringUtils.isEmpty(failedCategory)) {
        fragment.failureView.setVisibility(View.VISIBLE);
        fragment.failureView.setText(StringUtils.format("Failure: %s", failedCategory));
      }
    }
  }
}
