/*
 * Runnable that sets LAUNCH as the activity's pending state and then calls dispatchState on the
 * same activity.
 */
package com.facebook.oxygen.appmanager.ui.landing;

class LaunchStateRunnable implements Runnable {
    final StubInstallActivity activity;

    LaunchStateRunnable(StubInstallActivity stubInstallActivity) {
        this.activity = stubInstallActivity;
    }

    @Override
    public void run() {
        this.activity.setPendingState(StubInstallState.LAUNCH);
        this.activity.dispatchState();
    }
}
