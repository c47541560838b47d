/*
 * Formats a status line naming the id of an update that is ready to install and shows it through
 * OpenStubFragment.showStatusIn on the fragment held by the parent listener.
 */
package com.facebook.oxygen.appmanager.devex.ui.openstub;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.preloads.platform.common.util.text.StringUtils;

class UpdateReadyTask implements Runnable {
  final UpdateInfo updateInfo;
  final OpenStubFragment.UpdateListener parentListener;

  UpdateReadyTask(OpenStubFragment.UpdateListener parentListener, UpdateInfo updateInfo) {
    this.parentListener = parentListener;
    this.updateInfo = updateInfo;
  }

  @Override
  public void run() {
    String msg = StringUtils.format(
      "update: %d is ready to install",
      updateInfo.getUpdateId());
    OpenStubFragment.showStatusIn(parentListener.fragment, msg);
  }
}
