/*
 * Each toggle of the show-all box reloads the process list with the new filter.
 */
package com.facebook.oxygen.appmanager.devex.ui.queuedinstall;

import android.widget.CompoundButton;

/**
 * Click Listener for the show-all check box
 */
class ShowAllCheckListener implements CompoundButton.OnCheckedChangeListener {
    final com.facebook.oxygen.appmanager.devex.ui.queuedinstall.ActiveProcessListFragment fragment;

    ShowAllCheckListener(
            com.facebook.oxygen.appmanager.devex.ui.queuedinstall.ActiveProcessListFragment
                    fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The new state is read from the checkbox in loadProcessesAsync, so isChecked is not
        // needed here.
        fragment.refreshProcesses();
    }
}
