/*
 * Wraps refreshAll so that onResume can start it on the background listening executor instead of
 * the UI thread.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

class RefreshRunnable
    implements Runnable {
    final PackagesFragment owner;

    RefreshRunnable(final PackagesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.refreshAll();
    }
}
