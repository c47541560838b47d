/*
 * Finishes the host activity whenever the no-apps dialog is cancelled, whether by its OK button,
 * the back key or a touch outside, since the dialog is cancelable.
 */
package com.facebook.oxygen.appmanager.ui.appupdates;

import android.app.Activity;
import android.content.DialogInterface;

class FinishOnCancelListener implements DialogInterface.OnCancelListener {
    final Activity activity;
    final ManagedFirstPartyAppsFragment fragment;

    FinishOnCancelListener(ManagedFirstPartyAppsFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.activity.finish();
    }
}
