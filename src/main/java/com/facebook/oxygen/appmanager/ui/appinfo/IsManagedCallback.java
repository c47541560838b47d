/*
 * Receives the result of the view model's first-party check started by loadManagedStatus. Success
 * refreshes the settings icon, and failure only logs an error and leaves the icon as it is.
 */
package com.facebook.oxygen.appmanager.ui.appinfo;

import com.facebook.debug.log.DebugLogger;
import com.google.common.util.concurrent.FutureCallback;

/* package */ class IsManagedCallback implements FutureCallback<Void> {

  final AppInfoActivity activity;

  /* package */ IsManagedCallback(AppInfoActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onSuccess(Void result) {
    activity.updateSettingsIconVisibility();
  }

  @Override
  public void onFailure(Throwable t) {
    DebugLogger.error(AppInfoActivity.TAG, "call to isManagedFirstPartyPackage failed");
  }
}
