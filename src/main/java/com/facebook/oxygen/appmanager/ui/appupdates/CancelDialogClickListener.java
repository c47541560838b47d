/*
 * Closes the no-apps dialog from its button by cancelling it, so the dialog's cancel listener,
 * rather than this class, decides what happens next.
 */
package com.facebook.oxygen.appmanager.ui.appupdates;

import android.content.DialogInterface;

class CancelDialogClickListener implements DialogInterface.OnClickListener {
    final ManagedFirstPartyAppsFragment fragment;

    CancelDialogClickListener(ManagedFirstPartyAppsFragment managedFirstPartyAppsFragment) {
        this.fragment = managedFirstPartyAppsFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
