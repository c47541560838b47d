/*
 * Runnable posted to the UI executor after a successful sync, so the preference recomputes its
 * sync-age summary.
 */
package com.facebook.oxygen.appmanager.devex.ui.gatekeeper;

class RefreshSummaryTask implements Runnable {

    final GkQeSyncPreference preference;

    RefreshSummaryTask(GkQeSyncPreference preference) {
        this.preference = preference;
    }

    @Override
    public void run() {
        preference.refreshSummary();
    }
}
