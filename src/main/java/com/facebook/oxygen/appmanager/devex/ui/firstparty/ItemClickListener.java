/*
 * Click handler for one row of the first-party app list. On click it asks the adapter's fragment
 * to open the settings for that row's package name and package signature.
 */
package com.facebook.oxygen.appmanager.devex.ui.firstparty;

import android.view.View;

class ItemClickListener implements View.OnClickListener {
    final FirstPartySettingsListFragment.AppListAdapter holder;
    final FirstPartySettingsListFragment.AppEntry item;

    ItemClickListener(FirstPartySettingsListFragment.AppListAdapter holder, FirstPartySettingsListFragment.AppEntry item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onClick(final View v) {
        holder.fragment.openPackageSettings(
                item.settings.getPackageName(), item.settings.getPackageSignature());
    }
}
