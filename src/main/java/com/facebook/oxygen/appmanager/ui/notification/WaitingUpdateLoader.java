/*
 * Callable that looks up the waiting update with a given id through the update approval manager,
 * which it takes from the activity's injector. Its Optional<UpdateInfo> result is the same type
 * that UpdateInfoCallback consumes.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.update.UpdateModule;
import com.facebook.oxygen.appmanager.update.approval.UpdateApprovalManager;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.google.common.base.Optional;

import java.util.concurrent.Callable;

class WaitingUpdateLoader implements Callable<Optional<UpdateInfo>> {
    final UpdateActivity activity;
    final long updateId;

    WaitingUpdateLoader(UpdateActivity updateActivity, long updateId) {
        this.activity = updateActivity;
        this.updateId = updateId;
    }

    public Optional<UpdateInfo> loadUpdateInfo() {
        // The manager is resolved from the injector on each call and is not kept in a field; an
        // unknown id comes back as whatever the manager returns.
        return ((UpdateApprovalManager) ServiceLocator.getInstance(3, BindingIds.BindingKeys.updateApprovalManager, this.activity.injector)).getWaitingUpdate(this.updateId);
    }

    @Override
    public Optional<UpdateInfo> call() {
        return loadUpdateInfo();
    }
}
