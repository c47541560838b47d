/*
 * Receives the outcome of the install-release future that CrossInstaller.doInstall registers, on
 * the background executor. A non-null UpdateInfo hands its update id and the package to
 * InstallTrackingNotifier so the install gets tracked. A null result or a failure shows the
 * install-failed notification.
 */
package com.facebook.oxygen.appmanager.ui.crossinstall;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.util.concurrent.FutureCallback;

class CrossInstallUpdateCallback implements FutureCallback<UpdateInfo>{
    final CrossInstaller crossInstaller;
    final String packageName;

     CrossInstallUpdateCallback(CrossInstaller crossInstaller, String packageName){
        this.crossInstaller=crossInstaller;
        this.packageName=packageName;
    }
    @Override public void onSuccess(UpdateInfo update){
        if (update == null) {
            crossInstaller.updateNotifier.get()
              .showInstallFailedNotification(packageName);
            crossInstaller.errorReporter.get()
              .logWarning("CrossInstaller", "null update info");
        } else {
            crossInstaller.installNotifier.get()
              .startUpdateTracking(update.getUpdateId(), packageName);
        }
    }
    @Override public void onFailure(Throwable throwable) {
        crossInstaller.updateNotifier.get()
          .showInstallFailedNotification(packageName);
        // Network failures still notify the user but are not reported as errors; only failures
        // NetworkExceptionManager does not classify as network exceptions reach the error logger.
        if (!crossInstaller.networkExceptionManager.get().isNetworkException(throwable)){
            crossInstaller.errorReporter.get()
              .logError("CrossInstaller", "failed to get update info", throwable);
        }
    }
}
