/*
 * Handles taps on DeviceIdPreference by reading the current id, uppercasing it with a fixed
 * English locale, and opening the device-id dialog. Returning true marks the click as handled.
 */
package com.facebook.oxygen.appmanager.devex.ui.dogfooder;

import android.preference.Preference;

import java.util.Locale;

class DeviceIdClickListener implements Preference.OnPreferenceClickListener {
    final DeviceIdPreference preference;

    DeviceIdClickListener(DeviceIdPreference deviceIdPreference) {
        this.preference = deviceIdPreference;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        this.preference.showDeviceIdDialog(this.preference.deviceId.get().toUpperCase(Locale.ENGLISH));
        return true;
    }
}
