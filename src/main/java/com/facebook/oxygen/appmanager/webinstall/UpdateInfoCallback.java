/*
 * Receives the outcome of asynchronously creating an UpdateInfo and reports it to the owning
 * WebInstallActivity. A non-null result shows an update notification titled with the stored
 * release's application name and then hands the update to the activity; a null result or a failure
 * is logged and the footer is switched back with switchFooterView(false).
 */
package com.facebook.oxygen.appmanager.webinstall;

import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.util.concurrent.FutureCallback;

/**
 * Handles the result of creating the UpdateInfo for an install.
 */
class UpdateInfoCallback implements FutureCallback<UpdateInfo> {
    final WebInstallActivity activity;
    final ReleaseInfo releaseInfo;

    UpdateInfoCallback(
        WebInstallActivity activity,
        ReleaseInfo releaseInfo) {
        this.activity = activity;
        this.releaseInfo = releaseInfo;
    }

    @Override
    public void onSuccess(UpdateInfo updateInfo) {
        // Checked before showUpdateNotification, which would otherwise dereference a null update
        // to read its id.
        if (updateInfo == null) {
            this.activity.errorReporter.get()
                .logWarning(
                    "WebInstallActivity.WebInstallError",
                    "Install failed to create UpdateInfo for: " +
                        this.activity.packageName);
            this.activity.switchFooterView(false);
            return;
        }

        this.activity.showUpdateNotification(
            updateInfo.getUpdateId(), this.releaseInfo.applicationName);
        this.activity.onUpdateInfoChanged(updateInfo);
    }

    @Override
    public void onFailure(Throwable t) {
        this.activity.errorReporter.get()
            .logError("WebInstallActivity.WebInstallError", "Failed to begin install.", t);
        this.activity.switchFooterView(false);
    }
}
