/*
 * Runnable queued by the adapter's clearOverride. It removes the override for one gatekeeper name
 * in the fragment's feature flag store, so the click handler only queues work.
 */
package com.facebook.oxygen.appmanager.devex.ui.gatekeeper;

class ClearOverrideTask implements Runnable {
    final GatekeeperListFragment.GatekeeperAdapter adapter;
    final String gatekeeperName;

    ClearOverrideTask(GatekeeperListFragment.GatekeeperAdapter adapter, String gatekeeperName) {
        this.adapter = adapter;
        this.gatekeeperName = gatekeeperName;
    }

    @Override
    public void run() {
        adapter.fragment.gatekeeperStore.get().clearOverride(gatekeeperName);
    }
}
