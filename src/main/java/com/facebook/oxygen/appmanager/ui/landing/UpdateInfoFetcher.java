/*
 * Callable that looks up update records for one package, fixed at construction, through the
 * activity's update bridge. Its list result is the type UpdateInfoListCallback accepts.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;

import java.util.List;
import java.util.concurrent.Callable;

class UpdateInfoFetcher implements Callable<List<UpdateInfo>> {
    final StubInstallActivity activity;
    final String packageName;

    UpdateInfoFetcher(StubInstallActivity stubInstallActivity, String packageName) {
        this.activity = stubInstallActivity;
        this.packageName = packageName;
    }

    public List<UpdateInfo> fetchUpdateInfos() {
        return this.activity.updateBridge.get().findByName(this.packageName);
    }

    @Override
    public List<UpdateInfo> call() {
        return fetchUpdateInfos();
    }
}
