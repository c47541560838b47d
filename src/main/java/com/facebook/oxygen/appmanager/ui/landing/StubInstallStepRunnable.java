/*
 * Runnable that starts the activity's install flow by calling startInstallFlow when run.
 */
package com.facebook.oxygen.appmanager.ui.landing;

class StubInstallStepRunnable implements Runnable {
    final StubInstallActivity activity;

    StubInstallStepRunnable(StubInstallActivity stubInstallActivity) {
        this.activity = stubInstallActivity;
    }

    @Override
    public void run() {
        this.activity.startInstallFlow();
    }
}
