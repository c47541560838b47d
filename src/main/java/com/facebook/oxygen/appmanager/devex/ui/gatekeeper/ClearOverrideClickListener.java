/*
 * Click handler for a row's clear button. It asks the gatekeeper adapter to clear the override of
 * the gatekeeper named when the row was bound, and the adapter queues the store write on an
 * executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.gatekeeper;

import android.view.View;

class ClearOverrideClickListener implements View.OnClickListener {
    final GatekeeperListFragment.GatekeeperAdapter adapter;
    final String gatekeeperName;

    ClearOverrideClickListener(GatekeeperListFragment.GatekeeperAdapter adapter, String gatekeeperName) {
        this.adapter = adapter;
        this.gatekeeperName = gatekeeperName;
    }

    @Override
    public void onClick(View v) {
        adapter.clearOverride(gatekeeperName);
    }
}
