/*
 * A click on the refresh view starts a fresh load of the process list.
 */
package com.facebook.oxygen.appmanager.devex.ui.queuedinstall;

import android.view.View;

/**
 * Click Listener for refresh button
 */
class RefreshClickListener implements View.OnClickListener {
    final com.facebook.oxygen.appmanager.devex.ui.queuedinstall.ActiveProcessListFragment fragment;

    RefreshClickListener(
            com.facebook.oxygen.appmanager.devex.ui.queuedinstall.ActiveProcessListFragment
                    fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The reload reads the current checkbox states.
        fragment.refreshProcesses();
    }
}
