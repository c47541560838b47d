/*
 * Each toggle of the use-installer box reloads the process list with the other way of finding
 * importance.
 */
package com.facebook.oxygen.appmanager.devex.ui.queuedinstall;

import android.widget.CompoundButton;

/**
 * Click Listener for the use-installer check box
 */
class UseInstallerCheckListener implements CompoundButton.OnCheckedChangeListener {
    final com.facebook.oxygen.appmanager.devex.ui.queuedinstall.ActiveProcessListFragment fragment;

    UseInstallerCheckListener(
            com.facebook.oxygen.appmanager.devex.ui.queuedinstall.ActiveProcessListFragment
                    fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The checkbox is read again during the reload, so the isChecked value passed in is not
        // used.
        fragment.refreshProcesses();
    }
}
