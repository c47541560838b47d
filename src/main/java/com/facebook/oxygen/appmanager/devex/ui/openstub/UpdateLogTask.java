/*
 * Formats an update as "package (id) -> state" and posts it through showErrorIn, which shows the
 * text and hides both buttons. It runs on the UI executor, and the status change itself is posted
 * as a further UI task.
 */
package com.facebook.oxygen.appmanager.devex.ui.openstub;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.preloads.platform.common.util.text.StringUtils;

class UpdateLogTask implements Runnable {

  final OpenStubFragment fragment;
  final UpdateInfo updateInfo;

  UpdateLogTask(OpenStubFragment fragment, UpdateInfo updateInfo) {
    this.fragment = fragment;
    this.updateInfo = updateInfo;
  }

  @Override
  public void run() {
    final String msg = StringUtils.format(
        "%s (%d) -> %s",
        updateInfo.getPackageName(),
        updateInfo.getUpdateId(),
        updateInfo.getState());
    OpenStubFragment.showErrorIn(fragment, msg);
  }
}
