/*
 * Runnable that appends one entry to the activity's adapter and then scrolls the activity's list
 * so that entry is in view.
 */
package com.facebook.oxygen.appmanager.deviceinfo;

import android.widget.ListView;

class AddEntryRunnable implements Runnable {
    final DeviceInfoActivity activity;
    final DeviceInfoActivity.Entry entry;

    AddEntryRunnable(DeviceInfoActivity activity, DeviceInfoActivity.Entry entry) {
        this.activity = activity;
        this.entry = entry;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.activity.adapter.addEntry(this.entry);
        ListView listView = this.activity.listView;
        // Selects the last row, which is where an appended entry lands; with five rows after the
        // add, index 4 is selected.
        listView.setSelection(this.activity.adapter.getCount() - 1);
    }
}
