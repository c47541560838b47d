/*
 * Shows the device id as its summary and, through DeviceIdClickListener, opens a dialog offering
 * copy, edit and share. Each dialog button is a small listener class that calls back into this
 * preference's package-private methods and providers. Edit opens a second dialog whose Save and
 * Reset write through DeviceIdWriter or DeviceIdStore, and whose Cancel just dismisses it. Each
 * listener holds the id string captured when its dialog was built, not a fresh read.
 */
package com.facebook.oxygen.appmanager.devex.ui.dogfooder;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.activity.ActivityNavigator;
import com.facebook.preloads.platform.common.deviceid.DeviceIdStore;
import com.facebook.preloads.platform.common.deviceid.DeviceIdWriter;

public class DeviceIdPreference extends Preference {
    private Provider<Context> context;
    Provider<String> deviceId;
    private Provider<ActivityNavigator> activityNavigator;
    Provider<DeviceIdStore> deviceIdStore;
    Provider<DeviceIdWriter> deviceIdWriter;

    public DeviceIdPreference(Context context) {
        super(context);
        this.context = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, context);
        this.deviceId = InjectorRegistry.getProvider(BindingIds.BindingKeys.DEVICE_ID, context);
        this.activityNavigator = InjectorRegistry.getProvider(BindingIds.BindingKeys.ACTIVITY_NAVIGATOR, context);
        this.deviceIdStore = InjectorRegistry.getProvider(BindingIds.BindingKeys.DEVICE_ID_STORE, context);
        this.deviceIdWriter = InjectorRegistry.getProvider(BindingIds.BindingKeys.DEVICE_ID_WRITER, context);
        setTitle("Device ID");
        // The summary is read once, at construction.
        setSummary(this.deviceId.get());
        setOnPreferenceClickListener(new DeviceIdClickListener(this));
    }

    final void showDeviceIdDialog(String deviceId) {
        // The positive button copies, the neutral button edits and the negative button shares. All
        // three act on the id string passed in here.
        new AlertDialog.Builder(this.context.get()).setTitle("Device Id").setMessage(deviceId).setPositiveButton("Copy To Clipboard", new CopyDeviceIdListener(this, deviceId)).setNeutralButton("Edit", new EditDeviceIdListener(this, deviceId)).setNegativeButton("Share", new ShareDeviceIdListener(this, deviceId)).create().show();
    }

    final void showEditDialog(String deviceId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context.get());
        View inflate = LayoutInflater.from(this.context.get()).inflate(R.layout.device_id_edit_text, null, false);
        EditText editText = (EditText) inflate.findViewById(R.id.edit_text);
        // The AllCaps filter keeps typed text uppercase, matching the uppercased id that
        // DeviceIdClickListener passes in.
        editText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        editText.setText(deviceId);
        // Save receives the EditText itself, so the value written is whatever the field holds when
        // Save is pressed.
        builder.setTitle("Device Id").setView(inflate).setPositiveButton("Save", new SaveDeviceIdListener(this, editText)).setNeutralButton("Reset", new ResetDeviceIdListener(this)).setNegativeButton("Cancel", new CancelDeviceIdEditListener(this)).create().show();
    }

    final void shareDeviceId(String deviceId) {
        // Builds a plain-text ACTION_SEND intent carrying the id in EXTRA_TEXT and starts it
        // through ActivityNavigator with the injected context.
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", deviceId);
        this.activityNavigator.get().startActivity(this.context.get(), intent);
    }

    final void copyToClipboard(String deviceId) {
        ((ClipboardManager) this.context.get().getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("DeviceId", deviceId));
        // The copy replaces the current primary clip and is confirmed with a long toast.
        Toast.makeText(this.context.get(), "Copied", Toast.LENGTH_LONG).show();
    }
}
