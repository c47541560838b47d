/*
 * Runnable that puts a Success or Failure result entry at the top of the list, then shows the
 * refresh control, hides the progress bar and scrolls to that entry.
 */
package com.facebook.oxygen.appmanager.deviceinfo;

class ResultPostRunnable implements Runnable {
    final DeviceInfoActivity activity;
    final boolean success;

    ResultPostRunnable(DeviceInfoActivity activity, boolean success) {
        this.activity = activity;
        this.success = success;
    }

    @Override // java.lang.Runnable
    public void run() {
        DeviceInfoActivity.EntryAdapter entryAdapter = this.activity.adapter;
        DeviceInfoActivity.Entry entry = new DeviceInfoActivity.Entry(DeviceInfoActivity.EntryType.Result,
                this.success ? "Success" : "Failure",
                this.success ? "All checks passed" : "Some checks did not pass",
                false, this.success);
        // Prepending puts the result at index 0, which is why the list then selects row 0.
        entryAdapter.prependEntry(entry);
        this.activity.setRefreshVisible(true);
        // 8 is View.GONE.
        this.activity.progressBar.setVisibility(8);
        this.activity.listView.setSelection(0);
    }
}
