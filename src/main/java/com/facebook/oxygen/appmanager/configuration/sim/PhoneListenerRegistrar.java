/*
 * Runnable posted to the UI handler so that SimTracker registers its phone-state listener on that
 * handler's thread.
 */
package com.facebook.oxygen.appmanager.configuration.sim;

class PhoneListenerRegistrar implements Runnable {
    final SimTracker tracker;
    PhoneListenerRegistrar(SimTracker tracker) { this.tracker = tracker; }
    public void run() { tracker.registerPhoneStateListener(); }
}
