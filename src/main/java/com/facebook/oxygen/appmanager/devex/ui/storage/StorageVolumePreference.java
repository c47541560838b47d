package com.facebook.oxygen.appmanager.devex.ui.storage;

import android.content.Context;
import android.preference.Preference;
import android.text.format.Formatter;

import java.io.File;

/**
 * Shows the free and total space of the volume that holds the app's data.
 */
public class StorageVolumePreference extends Preference {
  public StorageVolumePreference(Context context) {
    super(context);
    setTitle("Storage Volume");
    setPersistent(false);
    File dataDir = context.getFilesDir();
    setSummary(Formatter.formatFileSize(context, dataDir.getUsableSpace()) + " free of "
        + Formatter.formatFileSize(context, dataDir.getTotalSpace()) + " (" + dataDir + ")");
  }
}
