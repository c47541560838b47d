/*
 * Finishes the single-app settings activity when its dialog is cancelled, so dismissing the dialog
 * also leaves the screen.
 */
package com.facebook.oxygen.appmanager.ui.appupdates;

import android.content.DialogInterface;

class SingleAppFinishOnCancelListener implements DialogInterface.OnCancelListener {
    final SingleAppUpdateSettingsActivity activity;

    SingleAppFinishOnCancelListener(SingleAppUpdateSettingsActivity singleAppUpdateSettingsActivity) {
        this.activity = singleAppUpdateSettingsActivity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.activity.finish();
    }
}
