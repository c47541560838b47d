/*
 * Positive button of the device-id dialog: hands the id captured when the dialog was built to
 * DeviceIdPreference.copyToClipboard, which sets the clip and shows a toast.
 */
package com.facebook.oxygen.appmanager.devex.ui.dogfooder;

import android.content.DialogInterface;

class CopyDeviceIdListener implements DialogInterface.OnClickListener {
    final String deviceId;
    final DeviceIdPreference preference;

    CopyDeviceIdListener(DeviceIdPreference deviceIdPreference, String deviceId) {
        this.preference = deviceIdPreference;
        this.deviceId = deviceId;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.preference.copyToClipboard(this.deviceId);
    }
}
