/*
 * Runnable that merges the extras given at construction into the activity's current update record
 * and commits them.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.facebook.oxygen.common.extras.Extras;

class UpdateOptionsRunnable implements Runnable {
    final StubInstallActivity activity;
    final Extras updateOptions;

    UpdateOptionsRunnable(StubInstallActivity stubInstallActivity, Extras extras) {
        this.activity = stubInstallActivity;
        this.updateOptions = extras;
    }

    @Override
    public void run() {
        // The field is read when the runnable runs, not when it is built; if no record exists yet,
        // the extras are dropped.
        if (this.activity.updateInfo != null) {
            this.activity.updateInfo.newEditor().putAll(this.updateOptions).commit();
        }
    }
}
