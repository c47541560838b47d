/*
 * Handles the outcome of starting a new install. Every failure is logged, and a local APK failure
 * also records a fallback and rebinds the details UI; every failure then dispatches RETRY. A null
 * result marks the activity failed. Otherwise the record is stored on the activity, reported
 * through onUpdateInfoChanged and tracked by its update id.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.appmanager.localapk.LocalApkException;
import com.facebook.oxygen.appmanager.localapk.LocalApkManager;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.util.concurrent.FutureCallback;

class UpdateInfoInstallCallback implements FutureCallback<UpdateInfo> {
    final StubInstallActivity activity;

    UpdateInfoInstallCallback(StubInstallActivity stubInstallActivity) {
        this.activity = stubInstallActivity;
    }

    @Override
    public void onFailure(Throwable th) {
        this.activity.errorReporter.get().logError("StubInstallActivity_INSTALLER_FAILED", "Failed to begin install.", th);
        // Only a LocalApkException carries the package name needed to record the installFailure
        // fallback; other errors go straight to RETRY.
        if (th instanceof LocalApkException) {
            LocalApkException localApkException = (LocalApkException) th;
            this.activity.localApkRegistry.get().recordFallback(localApkException.getPackageName(), LocalApkManager.FallbackReason.installFailure, null);
            this.activity.bindDetailsUi();
        }
        this.activity.setPendingState(StubInstallState.RETRY);
        this.activity.dispatchState();
    }

    @Override
    public void onSuccess(UpdateInfo updateInfo) {
        if (updateInfo == null) {
            this.activity.errorReporter.get().logWarning("StubInstallActivity_INSTALLER_NULL_RESULT", "Install failed to create UpdateInfo for: " + this.activity.launchParams.getPackageName());
            this.activity.markFailed();
            return;
        }
        // Assigned before onUpdateInfoChanged and sendTrackUpdate run, so the activity field
        // already holds the new record when they are called.
        this.activity.updateInfo = updateInfo;
        this.activity.onUpdateInfoChanged(updateInfo);
        this.activity.sendTrackUpdate(updateInfo.getUpdateId());
    }
}
