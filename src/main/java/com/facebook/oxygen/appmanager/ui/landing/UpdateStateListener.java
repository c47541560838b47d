/*
 * Cancel result listener that checks whether the cancelled update reached a final state. If it
 * did, an update finishes the activity, while a new install returns to the details UI in
 * PRE_RETRY. Otherwise the cancellations are reported and the activity is marked failed.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.appmanager.update.info.UpdateInfo;

import java.util.Set;

class UpdateStateListener implements StubInstallActivity.CancelResultListener {
    final StubInstallActivity activity;

    UpdateStateListener(StubInstallActivity stubInstallActivity) {
        this.activity = stubInstallActivity;
    }

    @Override
    public void onResult(Set<UpdateInfo> set) {
        // Needs a non-empty set, since next() on an empty iterator throws NoSuchElementException;
        // only the first element returned is checked.
        if (set.iterator().next().getState().isFinal()) {
            if (this.activity.launchParams.isUpdate()) {
                this.activity.finish();
                return;
            }
            // Turns off auto_start_install in the activity's intent before the details UI is
            // rebound.
            this.activity.getIntent().putExtra("auto_start_install", false);
            this.activity.setPendingState(StubInstallState.PRE_RETRY);
            this.activity.bindDetailsUi();
            this.activity.dispatchState();
            return;
        }
        this.activity.reportMultipleCancellations("StubInstallActivity_CANCEL_WRONG_STATE", "Cancelled update with wrong state: " + this.activity.launchParams.getPackageName(), set);
        this.activity.markFailed();
    }
}
