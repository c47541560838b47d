/*
 * Receives the outcome of the install flow launched by startDownload. A non-null UpdateInfo shows
 * the tracking notification under its update ID, then tells listeners the install is ready. A null
 * result or a failed future tells listeners the install failed.
 */
package com.facebook.oxygen.appmanager.ui.offline;

import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.google.common.util.concurrent.FutureCallback;

class UpdateInfoCallback implements FutureCallback<UpdateInfo> {

  final OfflineInstallJobSchedulerService service;
  final String packageName;
  final String intentUri;
  final ReleaseInfo releaseInfo;

  UpdateInfoCallback(
          OfflineInstallJobSchedulerService service,
          String packageName,
          String intentUri,
          ReleaseInfo releaseInfo
  ) {
    this.service = service;
    this.packageName = packageName;
    this.intentUri = intentUri;
    this.releaseInfo = releaseInfo;
  }

  @Override
  public void onSuccess(UpdateInfo updateInfo) {
    // A null result is treated as a failure: a warning is logged, listeners hear that it failed,
    // and no notification is shown.
    if (updateInfo == null) {
      ((ErrorLogger)ServiceLocator.getInstance(4, ErrorReportingModule.ResourceIds.tertiaryId, this.service.injectionContext)).logWarning("OfflineInstallJobSchedulerService_NULL_UPDATE_INFO", packageName);
      ((OfflineInstallListeners)ServiceLocator.getInstance(0, OfflineInstallModule.Keys.listenersKey, this.service.injectionContext)).notifyInstallFailed(packageName);
      return;
    }

    // The notification is set up before listeners hear that the install is ready.
    service.showInstallNotification(updateInfo.getUpdateId(), packageName, intentUri);
    ((OfflineInstallListeners)ServiceLocator.getInstance(0, OfflineInstallModule.Keys.listenersKey, this.service.injectionContext)).notifyInstallReady(packageName, releaseInfo, updateInfo);
  }

  /**
   * No error is logged here; only the listeners hear of the failure.
   */
  @Override
  public void onFailure(Throwable t) {
    ((OfflineInstallListeners)ServiceLocator.getInstance(0, OfflineInstallModule.Keys.listenersKey, this.service.injectionContext)).notifyInstallFailed(packageName);
  }
}
