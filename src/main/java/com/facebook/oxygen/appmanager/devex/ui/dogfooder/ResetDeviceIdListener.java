/*
 * Reset button of the edit dialog: asks DeviceIdStore to reset the device id, then kills the app's
 * own process, so nothing after the kill call runs in this process.
 */
package com.facebook.oxygen.appmanager.devex.ui.dogfooder;

import android.content.DialogInterface;
import android.os.Process;

class ResetDeviceIdListener implements DialogInterface.OnClickListener {
    final DeviceIdPreference preference;

    ResetDeviceIdListener(DeviceIdPreference deviceIdPreference) {
        this.preference = deviceIdPreference;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.preference.deviceIdStore.get().resetDeviceId();
        Process.killProcess(Process.myPid());
    }
}
