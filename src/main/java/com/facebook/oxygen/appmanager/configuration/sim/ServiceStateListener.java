/*
 * On each service-state change, makes SimTracker re-read the SIM state. That may record a new SIM,
 * notify listeners and restart the 15-minute poll timer.
 */
package com.facebook.oxygen.appmanager.configuration.sim;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import com.facebook.debug.log.DebugLogger;

class ServiceStateListener extends PhoneStateListener {
    final SimTracker tracker;
    ServiceStateListener(SimTracker tracker) { this.tracker = tracker; }
    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        DebugLogger.debug("SimTracker", "onServiceStateChanged()");
        tracker.pollSimState();
    }
}
