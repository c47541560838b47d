/*
 * Runnable posted to the main handler so that registerObserver runs on that handler's thread.
 */
package com.facebook.oxygen.appmanager.configuration.oobe;

class RegisterObserverTask implements Runnable {
    final OobeTracker tracker;
    RegisterObserverTask(OobeTracker tracker) { this.tracker = tracker; }
    public void run() { tracker.registerObserver(); }
}
