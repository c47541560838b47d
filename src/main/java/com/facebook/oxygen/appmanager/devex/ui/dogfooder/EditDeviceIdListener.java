/*
 * Neutral "Edit" button of the device-id dialog: calls DeviceIdPreference.showEditDialog,
 * prefilled with the id string captured when the first dialog was built.
 */
package com.facebook.oxygen.appmanager.devex.ui.dogfooder;

import android.content.DialogInterface;

class EditDeviceIdListener implements DialogInterface.OnClickListener {
    final String deviceId;
    final DeviceIdPreference preference;

    EditDeviceIdListener(DeviceIdPreference deviceIdPreference, String deviceId) {
        this.preference = deviceIdPreference;
        this.deviceId = deviceId;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.preference.showEditDialog(this.deviceId);
    }
}
