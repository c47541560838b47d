/*
 * Runnable queued by the adapter's setOverride. It writes one gatekeeper's override state, as
 * chosen by the row button, into the fragment's feature flag store through the adapter's fragment
 * reference.
 */
package com.facebook.oxygen.appmanager.devex.ui.gatekeeper;

import com.facebook.common.util.TriState;

class SetOverrideTask implements Runnable {
    final GatekeeperListFragment.GatekeeperAdapter adapter;
    final String gatekeeperName;
    final TriState state;

    SetOverrideTask(GatekeeperListFragment.GatekeeperAdapter adapter, String gatekeeperName, TriState state) {
        this.adapter = adapter;
        this.gatekeeperName = gatekeeperName;
        this.state = state;
    }

    @Override
    public void run() {
        adapter.fragment.gatekeeperStore.get().setOverride(gatekeeperName, state);
    }
}
