/*
 * Handles the result of a network usage update for the activity's target package. A failure logs a
 * warning naming the package and restarts the download on data; a success restarts it only when no
 * update records come back.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.util.concurrent.FutureCallback;

import java.util.Set;

class NetworkUsageCallback implements FutureCallback<Set<UpdateInfo>> {
    final StubInstallActivity activity;

    NetworkUsageCallback(StubInstallActivity stubInstallActivity) {
        this.activity = stubInstallActivity;
    }

    @Override
    public void onFailure(Throwable th) {
        this.activity.errorReporter.get().logWarning("StubInstallActivity_NETWORK_USAGE_UPDATE", "Could not update network usage restrictions: " + this.activity.launchParams.getPackageName());
        this.activity.restartDownloadOnData();
    }

    @Override
    public void onSuccess(Set<UpdateInfo> set) {
        // A null set is treated like an empty one; with one or more records, no restart happens.
        if (set == null || set.isEmpty()) {
            this.activity.restartDownloadOnData();
        }
    }
}
