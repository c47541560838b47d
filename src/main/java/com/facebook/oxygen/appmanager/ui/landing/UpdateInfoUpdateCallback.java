/*
 * Handles the outcome of starting an update of an installed app. A failure or a null result is
 * logged and finishes the activity. On success the record is stored on the activity and the extras
 * given at construction go to runOnBackground; then the change is reported and the update id is
 * tracked.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.common.extras.Extras;
import com.google.common.util.concurrent.FutureCallback;

class UpdateInfoUpdateCallback implements FutureCallback<UpdateInfo> {
    final StubInstallActivity activity;
    final Extras options;

    UpdateInfoUpdateCallback(StubInstallActivity stubInstallActivity, Extras extras) {
        this.activity = stubInstallActivity;
        this.options = extras;
    }

    @Override
    public void onFailure(Throwable th) {
        this.activity.errorReporter.get().logError("StubInstallActivity_INSTALLER_FAILED", "Failed to begin Update.", th);
        // Unlike the install callback, a failure here ends the activity rather than moving to a
        // retry state.
        this.activity.finish();
    }

    @Override
    public void onSuccess(UpdateInfo updateInfo) {
        if (updateInfo == null) {
            this.activity.errorReporter.get().logWarning("StubInstallActivity_INSTALLER_NULL_RESULT", "Update failed to create UpdateInfo for: " + this.activity.launchParams.getPackageName());
            this.activity.finish();
            return;
        }
        this.activity.updateInfo = updateInfo;
        this.activity.runOnBackground(this.options);
        this.activity.onUpdateInfoChanged(updateInfo);
        this.activity.sendTrackUpdate(updateInfo.getUpdateId());
    }
}
