/*
 * Click handler for a row's No button. It asks the adapter to override the named gatekeeper to
 * TriState.NO, and the adapter writes that to the store on its executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.gatekeeper;

import android.view.View;

import com.facebook.common.util.TriState;

class NoOverrideClickListener implements View.OnClickListener {
    final GatekeeperListFragment.GatekeeperAdapter adapter;
    final String gatekeeperName;

    NoOverrideClickListener(GatekeeperListFragment.GatekeeperAdapter adapter, String gatekeeperName) {
        this.adapter = adapter;
        this.gatekeeperName = gatekeeperName;
    }

    @Override
    public void onClick(View v) {
        adapter.setOverride(gatekeeperName, TriState.NO);
    }
}
