/*
 * Listener for the visibility gate. On success it builds the activity's normal views; on failure
 * it replaces the whole screen with a message.
 */
package com.facebook.oxygen.appmanager.deviceinfo;

import android.widget.TextView;

class DeviceInfoGateCallbacks implements DeviceInfoVisibilityGate.VisibilityListener {
    final DeviceInfoActivity activity;

    DeviceInfoGateCallbacks(DeviceInfoActivity activity) {
        this.activity = activity;
    }

    @Override // com.facebook.oxygen.appmanager.deviceinfo.DeviceInfoVisibilityGate.VisibilityListener
    public void onSuccess() {
        this.activity.setUpViews();
    }

    @Override // com.facebook.oxygen.appmanager.deviceinfo.DeviceInfoVisibilityGate.VisibilityListener
    public void onFailure(int reason) {
        this.activity.setTitle("Preload Status");
        TextView textView = new TextView(this.activity);
        textView.setText("Device not supported: " + reason);
        // 17 is Gravity.CENTER, which centers the message.
        textView.setGravity(17);
        // The reason shown is the numeric code from the failed check, for example 1 for an
        // exported activity.
        this.activity.setContentView(textView);
    }
}
