/*
 * Background check run when "start_flow_from_download" is selected. It walks the stored updates of
 * the selected package, storing each one's id in updateIds, and tells the user what to do next. It
 * says to install when an update is QUEUED_INSTALL, to press call to start the download when it is
 * NEW, to fetch release info first when the update is final or none exists, and to wait otherwise.
 * Every run ends by posting RefreshStateTask, so the call bundles pick up the stored id.
 */
package com.facebook.oxygen.appmanager.devex.ui.openstub;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.preloads.platform.common.util.text.StringUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;

class StartDownloadCheckTask implements Runnable {
  /**
   * Final fragment.
   */
  final OpenStubFragment fragment;

  /**
   * Constructor.
   */
  StartDownloadCheckTask(OpenStubFragment fragment) {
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
        fragment.updateIds.put(fragment.packageSpinner.getSelectedItem().toString(),
            updateInfo.getUpdateId());
        // QUEUED_INSTALL reveals the install button and NEW reveals the call button; both end the
        // loop so the first match decides the message.
        if (updateInfo.getState() == UpdateInfoContract.UpdateState.QUEUED_INSTALL) {
          msg = StringUtils.format(
              "update: %d is ready to install", updateInfo.getUpdateId());
          OpenStubFragment.showStatusIn(fragment, msg);
          break;
        } else if (updateInfo.getState() == UpdateInfoContract.UpdateState.NEW) {
          msg = StringUtils.format(
              "update: %d is ready to download click on call button to start download",
              updateInfo.getUpdateId());
          OpenStubFragment.showProgressIn(fragment, msg);
          break;
        } else {
          // Final updates are removed from the store so a new release info call can create a fresh
          // one; the loop goes on, so a later entry may replace this message.
          if (updateInfo.getState().isFinal()) {
            fragment.updateInfoStore.get().remove(updateInfo.getUpdateId());
            OpenStubFragment.showErrorIn(fragment, "you need to get release info first");
          } else {
            OpenStubFragment.showErrorIn(fragment, "please wait...");
          }
        }
      }
    } else {
      // With no stored update the id falls back to 0, the same seed initPackageSpinner uses.
      fragment.updateIds.put(
          fragment.packageSpinner.getSelectedItem().toString(), 0L);
      OpenStubFragment.showErrorIn(fragment, "you need to get release info first");
    }
    ((ExecutorService)fragment.uiExecutor.get())
        .execute(new RefreshStateTask(StartDownloadCheckTask.this));
  }
}
