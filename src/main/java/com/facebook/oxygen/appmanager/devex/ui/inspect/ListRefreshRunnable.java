/*
 * Posted to the UI executor by postListUpdate, so the adapter is rebuilt on the UI thread from the
 * fragment's current shared collections.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

class ListRefreshRunnable
    implements Runnable {
    final PackagesFragment owner;

    ListRefreshRunnable(final PackagesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.applyPackageData();
    }
}
