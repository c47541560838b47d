/*
 * Click handler for a preference row. It puts the device id given at construction on the clipboard
 * as plain text and confirms with a short toast.
 */
package com.facebook.oxygen.appmanager.internal.main;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.preference.Preference;
import android.widget.Toast;

/** Copies the device id to the clipboard. */
class DeviceIdClickListener implements Preference.OnPreferenceClickListener {
  private final Context context;
  private final String deviceId;

  DeviceIdClickListener(Context context, String deviceId) {
    this.context = context;
    this.deviceId = deviceId;
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    ClipboardManager clipboard =
        (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    // "Device ID" is only the clip's label; the copied text is the id alone.
    clipboard.setPrimaryClip(ClipData.newPlainText("Device ID", deviceId));
    Toast.makeText(context, "Device ID copied", Toast.LENGTH_SHORT).show();
    // True tells the preference that the click was handled.
    return true;
  }
}
