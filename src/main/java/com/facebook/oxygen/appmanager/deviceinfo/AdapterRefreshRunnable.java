/*
 * Runnable that tells the activity's list adapter its data changed, so the list redraws from the
 * adapter's current entries.
 */
package com.facebook.oxygen.appmanager.deviceinfo;

class AdapterRefreshRunnable implements Runnable {
    final DeviceInfoActivity activity;

    AdapterRefreshRunnable(DeviceInfoActivity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.activity.adapter.notifyDataSetChanged();
    }
}
