/*
 * Cancel button of the device-id edit dialog: it only dismisses the dialog, writing nothing and
 * leaving the stored device id unchanged.
 */
package com.facebook.oxygen.appmanager.devex.ui.dogfooder;

import android.content.DialogInterface;

class CancelDeviceIdEditListener implements DialogInterface.OnClickListener {
    final DeviceIdPreference preference;

    CancelDeviceIdEditListener(DeviceIdPreference deviceIdPreference) {
        this.preference = deviceIdPreference;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
