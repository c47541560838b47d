/*
 * Starts the method chosen in the spinner when the call button is tapped; runSelectedMethod moves
 * the work onto the background executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.modularity;

import android.view.View;

class RunMethodClickListener implements View.OnClickListener {
    final ModularityFragment fragment;

    RunMethodClickListener(ModularityFragment modularityFragment) {

        fragment = modularityFragment;
    }

    @Override
    public void onClick(View v) {
        fragment.runSelectedMethod();
    }

}
