/*
 * Forwards each progress report of the followed update to InstallActivity.onUpdateStateChanged
 * unchanged, meaning the update's info together with an optional download progress.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.appmanager.ui.progress.DownloadProgress;
import com.facebook.oxygen.appmanager.ui.progress.UpdateProgressListener;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.base.Optional;

class ProgressListener implements UpdateProgressListener {
  private final InstallActivity activity;

  ProgressListener(InstallActivity activity) {
    this.activity = activity;
  }

  @Override
  public void update(UpdateInfo info, Optional<DownloadProgress> progress) {
    // There is no filtering here, so every report reaches the activity.
    activity.onUpdateStateChanged(info, progress);
  }
}
