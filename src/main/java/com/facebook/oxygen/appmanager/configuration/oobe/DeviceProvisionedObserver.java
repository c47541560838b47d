package com.facebook.oxygen.appmanager.configuration.oobe;

import android.database.ContentObserver;
import android.os.Handler;

class DeviceProvisionedObserver extends ContentObserver {
    final OobeTracker tracker;
    DeviceProvisionedObserver(OobeTracker tracker, Handler handler) {
        super(handler);
        this.tracker = tracker;
    }

    /**
     * Any change to DEVICE_PROVISIONED rechecks OobeChecker instead of reading the setting's
     * value. The event is sent once, always with inProgress false, and then the observer
     * unregisters itself.
     */
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        // check if OOBE is still in progress
        boolean oobeInProgress = tracker.appManagerState.get().checkOobeInProgress();
        if (oobeInProgress) {
            // no change, still waiting for OOBE to be completed
            return;
        }

        // report to analytics
        tracker.reportOobeState(oobeInProgress);

        // stop monitoring further updates after the OOBE has completed
        tracker.contentResolver.get().unregisterContentObserver(this);
    }

    @Override
    public boolean deliverSelfNotifications() { return false; }
}
