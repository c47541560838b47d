/*
 * Negative "Share" button of the device-id dialog: passes the id captured when the dialog was
 * built to DeviceIdPreference.shareDeviceId, which sends it as plain text in an ACTION_SEND
 * intent.
 */
package com.facebook.oxygen.appmanager.devex.ui.dogfooder;

import android.content.DialogInterface;

class ShareDeviceIdListener implements DialogInterface.OnClickListener {
    final String deviceId;
    final DeviceIdPreference preference;

    ShareDeviceIdListener(DeviceIdPreference deviceIdPreference, String deviceId) {
        this.preference = deviceIdPreference;
        this.deviceId = deviceId;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.preference.shareDeviceId(this.deviceId);
    }
}
