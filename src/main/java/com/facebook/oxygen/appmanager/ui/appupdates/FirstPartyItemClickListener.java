/*
 * Opens the update settings for the tapped row. The adapter's items are package-name strings
 * sorted by updateItems, so the cast holds and the position maps to that sorted order.
 */
package com.facebook.oxygen.appmanager.ui.appupdates;

import android.view.View;
import android.widget.AdapterView;

class FirstPartyItemClickListener implements AdapterView.OnItemClickListener {
    final ManagedFirstPartyAppsFragment fragment;

    FirstPartyItemClickListener(ManagedFirstPartyAppsFragment managedFirstPartyAppsFragment) {
        this.fragment = managedFirstPartyAppsFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        this.fragment.openUpdateSettings((String) this.fragment.adapter.get().getItem(position));
    }
}
