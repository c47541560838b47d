/*
 * Receives the result of the installed first-party package scan and updates the fragment. On
 * success the spinner is hidden and the list filled, or the no-apps dialog is shown. On failure
 * the error is only logged and the spinner hidden.
 */
package com.facebook.oxygen.appmanager.ui.appupdates;

import com.facebook.debug.log.DebugLogger;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;

import java.util.List;

class SettingsLoadCallback implements FutureCallback<List<String>> {
    final ManagedFirstPartyAppsFragment fragment;

    SettingsLoadCallback(ManagedFirstPartyAppsFragment managedFirstPartyAppsFragment) {
        this.fragment = managedFirstPartyAppsFragment;
    }

    @Override
    public void onSuccess(List<String> firstPartyPackages) {
        this.fragment.hideProgressBar();
        // Null and empty results both lead to the dialog. managedPackages keeps any earlier list
        // in this case.
        if (firstPartyPackages == null || firstPartyPackages.isEmpty()) {
            this.fragment.showNoAppsDialog();
            return;
        }
        // An immutable copy is cached so that onResume can redisplay it before the next load
        // finishes.
        this.fragment.managedPackages = ImmutableList.copyOf(firstPartyPackages);
        this.fragment.adapter.get().updateItems(firstPartyPackages);
    }

    @Override
    public void onFailure(Throwable t) {
        DebugLogger.error("ManagedFirstPartyAppsFragment", "Failed to get first party settings", t);
        this.fragment.hideProgressBar();
    }
}
