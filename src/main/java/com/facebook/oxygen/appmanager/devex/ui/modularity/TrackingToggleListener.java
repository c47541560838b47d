/*
 * Toggles whether the fragment's module state listener is registered with the module manager and
 * relabels the button to offer the opposite action. Locking on the listener object makes the check
 * of tracking, the register or unregister call and the flip of the flag one step for threads that
 * lock on that object.
 */
package com.facebook.oxygen.appmanager.devex.ui.modularity;

import android.view.View;

class TrackingToggleListener implements View.OnClickListener {
    final ModularityFragment fragment;

    TrackingToggleListener(ModularityFragment modularityFragment) {

        fragment = modularityFragment;
    }

    @Override
    public void onClick(View v) {
        synchronized (fragment.moduleStateListener) {
            if (fragment.tracking) {
                fragment.moduleManager.get().unregisterListener(fragment.moduleStateListener);
                fragment.setToggleText("Start Tracking");
            } else {
                fragment.moduleManager.get().registerListener(fragment.moduleStateListener);
                fragment.setToggleText("Stop Tracking");
            }
            fragment.tracking = !fragment.tracking;
        }
    }
}
