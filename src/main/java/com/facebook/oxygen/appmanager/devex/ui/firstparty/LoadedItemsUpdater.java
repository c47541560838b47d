/*
 * Runnable that hands a loaded list of app entries to the owner fragment. It writes a count
 * summary such as "Loaded 3 items." and passes the same list to the fragment's adapter.
 */
package com.facebook.oxygen.appmanager.devex.ui.firstparty;

import java.util.List;

class LoadedItemsUpdater implements Runnable {
    final FirstPartySettingsListFragment owner;
    final List<FirstPartySettingsListFragment.AppEntry> items;

    LoadedItemsUpdater(FirstPartySettingsListFragment owner, List<FirstPartySettingsListFragment.AppEntry> items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public void run() {
        owner.summaryView.setText("Loaded " + items.size() + " items.");
        owner.adapter.setEntries(items);
    }
}
