/*
 * Save button of the edit dialog: writes the EditText's text as the device id through
 * DeviceIdWriter, then kills the current process. The text is read at click time, already
 * uppercased by the AllCaps filter, and it may be empty.
 */
package com.facebook.oxygen.appmanager.devex.ui.dogfooder;

import android.content.DialogInterface;
import android.os.Process;
import android.widget.EditText;

class SaveDeviceIdListener implements DialogInterface.OnClickListener {
    final EditText editText;
    final DeviceIdPreference preference;

    SaveDeviceIdListener(DeviceIdPreference deviceIdPreference, EditText editText) {
        this.preference = deviceIdPreference;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.preference.deviceIdWriter.get().setDeviceId(this.editText.getText().toString());
        Process.killProcess(Process.myPid());
    }
}
