/*
 * Runs off the UI thread when "get_release_info" is chosen. It looks up the stored updates of the
 * selected package and records their update id in the fragment's updateIds map. It then posts a
 * status saying whether an existing update is ready to install or ready to download, or that the
 * call button should be pressed. Last, it posts ReleaseInfoRefreshTask to the UI executor, so
 * updateParams rebuilds the call bundles with the id just stored.
 */
package com.facebook.oxygen.appmanager.devex.ui.openstub;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.preloads.platform.common.util.text.StringUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;

class GetReleaseInfoTask implements Runnable {
  /**
   * Final fragment.
   */
  final OpenStubFragment fragment;

  /**
   * Constructor.
   */
  GetReleaseInfoTask(OpenStubFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void run() {
    // First check if there already is an update associated with this package
    String msg;
    List<UpdateInfo> updateInfoList = fragment.updateInfoStore.get()
        .findByName(fragment.packageSpinner.getSelectedItem().toString());
    if (!updateInfoList.isEmpty()) {
      for (UpdateInfo updateInfo : updateInfoList) {
        // Each visited update overwrites the stored id, so when no update is QUEUED_INSTALL or NEW
        // the id of the last update in the list is kept.
        fragment.updateIds.put(fragment.packageSpinner.getSelectedItem().toString(),
            updateInfo.getUpdateId());
        // QUEUED_INSTALL and NEW stop the loop through showErrorIn, which hides both buttons
        // because no release info call is needed for an update that already exists.
        if (updateInfo.getState() == UpdateInfoContract.UpdateState.QUEUED_INSTALL) {
          msg = StringUtils.format(
              "update: %d is ready to install", updateInfo.getUpdateId());
          OpenStubFragment.showErrorIn(fragment, msg);
          break;
        } else if (updateInfo.getState() == UpdateInfoContract.UpdateState.NEW) {
          msg = StringUtils.format(
              "update: %d is ready to download", updateInfo.getUpdateId());
          OpenStubFragment.showErrorIn(fragment, msg);
          break;
        } else {
          // Show the call button so the release info call can be made
          OpenStubFragment.showProgressIn(fragment, "press on call button to fetch release info");
        }
      }
    } else {
      OpenStubFragment.showProgressIn(fragment, "press on call button to fetch release info");
    }
    // Refresh the call params on the UI thread.
    ((ExecutorService) fragment.uiExecutor.get())
        .execute(new ReleaseInfoRefreshTask(GetReleaseInfoTask.this));
  }
}
