/*
 * Closes the single-app settings dialog from its button by cancelling it, so the dialog's cancel
 * listener handles what follows.
 */
package com.facebook.oxygen.appmanager.ui.appupdates;

import android.content.DialogInterface;

class SingleAppCancelDialogClickListener implements DialogInterface.OnClickListener {
    final SingleAppUpdateSettingsActivity activity;

    SingleAppCancelDialogClickListener(SingleAppUpdateSettingsActivity singleAppUpdateSettingsActivity) {
        this.activity = singleAppUpdateSettingsActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
