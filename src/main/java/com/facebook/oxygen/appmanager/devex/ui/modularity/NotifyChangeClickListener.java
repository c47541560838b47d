/*
 * Handles the ping button by sending a content change for a session URI built from the selected
 * package name and the fragment's fixed default session id. Passing null as the observer excludes
 * no registered observer from the notification.
 */
package com.facebook.oxygen.appmanager.devex.ui.modularity;

import android.view.View;

import com.facebook.oxygen.sdk.app.appmanager.modules.contract.ModulesContract;

class NotifyChangeClickListener implements View.OnClickListener {
    final ModularityFragment fragment;

    NotifyChangeClickListener(ModularityFragment modularityFragment) {

        fragment = modularityFragment;
    }

    @Override
    public void onClick(View v) {
        fragment.contentResolver
                .get()
                .notifyChange(
                        ModulesContract.buildSessionUri(
                                fragment.getSelectedPackageName(),
                                fragment.defaultSessionId),
                        /* observer */ null);
    }
}
