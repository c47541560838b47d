/*
 * Runnable that runs the preference's fetchConfigs on the background executor that its onClick
 * submits to.
 */
package com.facebook.oxygen.appmanager.devex.ui.gatekeeper;

class FetchConfigsTask implements Runnable {
    final GkQeSyncPreference preference;

    FetchConfigsTask(GkQeSyncPreference preference) {
        this.preference = preference;
    }

    @Override
    public void run() {
        preference.fetchConfigs();
    }
}
