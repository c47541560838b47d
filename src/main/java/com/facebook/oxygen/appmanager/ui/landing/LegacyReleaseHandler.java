/*
 * Adds the access dialog to the runtime handling of a fetched, missing or failed release. It marks
 * the dialog loaded when a release arrives and closes it otherwise, then defers to the parent
 * handler.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.ui.dialog.InstallPermissionsDialog;

/** Install-time permissions: the access dialog waits for the release before it can be accepted. */
class LegacyReleaseHandler extends RuntimeReleaseHandler {

  LegacyReleaseHandler(InstallActivity activity) {
    super(activity);
  }

  @Override
  public void onRelease(ReleaseInfo releaseInfo) {
    // Marked loaded before the parent may go on to start the install.
    activity.mAccessDialog.setMode(InstallPermissionsDialog.Mode.LOADED);
    super.onRelease(releaseInfo);
  }

  @Override
  public void onNoRelease() {
    activity.mAccessDialog.dismiss();
    super.onNoRelease();
  }

  @Override
  public void onError(Throwable throwable) {
    activity.mAccessDialog.dismiss();
    super.onError(throwable);
  }
}
