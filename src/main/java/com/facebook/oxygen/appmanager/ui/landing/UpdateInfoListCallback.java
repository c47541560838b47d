/*
 * Handles the lookup of existing update records for a package. On success it passes the list and
 * the package name to onUpdateInfoLoaded; on failure it logs an error and dispatches
 * META_DATA_SANITY_CHECK instead.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.util.concurrent.FutureCallback;

import java.util.List;

class UpdateInfoListCallback implements FutureCallback<List<UpdateInfo>> {
    final StubInstallActivity activity;
    final String packageName;

    UpdateInfoListCallback(StubInstallActivity stubInstallActivity, String packageName) {
        this.activity = stubInstallActivity;
        this.packageName = packageName;
    }

    @Override
    public void onFailure(Throwable th) {
        this.activity.errorReporter.get().logError("StubInstallActivity_UPDATE_INFO_FETCH_FAILED", th);
        this.activity.setPendingState(StubInstallState.META_DATA_SANITY_CHECK);
        this.activity.dispatchState();
    }

    @Override
    public void onSuccess(List<UpdateInfo> list) {
        // The list is passed on unchecked, so onUpdateInfoLoaded receives it exactly as the future
        // produced it.
        this.activity.onUpdateInfoLoaded(list, this.packageName);
    }
}
