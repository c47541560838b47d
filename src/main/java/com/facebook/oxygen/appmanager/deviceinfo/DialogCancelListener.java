/*
 * Dialog click listener that cancels the dialog whichever button was pressed.
 */
package com.facebook.oxygen.appmanager.deviceinfo;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {
    final DeviceInfoActivity activity;

    DialogCancelListener(DeviceInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
