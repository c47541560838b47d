/*
 * Cancel result listener that allows metered download and then restarts the flow in one of two
 * states.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;

import java.util.Set;

class UpdateRestartListener implements StubInstallActivity.CancelResultListener {
    final StubInstallActivity activity;

    UpdateRestartListener(StubInstallActivity stubInstallActivity) {
        this.activity = stubInstallActivity;
    }

    @Override
    public void onResult(Set<UpdateInfo> set) {
        this.activity.allowMeteredDownload = true;
        // Updates, and installs with no release info, go to UPDATE_RESTARTED; a new install that
        // has release info goes to INITIATE_UPDATE_OR_NEW_INSTALL.
        if (this.activity.launchParams.isUpdate() || this.activity.releaseInfo == null) {
            this.activity.setPendingState(StubInstallState.UPDATE_RESTARTED);
        } else {
            this.activity.setPendingState(StubInstallState.INITIATE_UPDATE_OR_NEW_INSTALL);
        }
        this.activity.dispatchState();
    }
}
