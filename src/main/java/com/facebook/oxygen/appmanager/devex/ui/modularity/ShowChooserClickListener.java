/*
 * Opens the module chooser when the module names view is tapped; that view stays disabled until
 * modules are fetched, so earlier taps do nothing.
 */
package com.facebook.oxygen.appmanager.devex.ui.modularity;

import android.view.View;

class ShowChooserClickListener implements View.OnClickListener {
    final ModularityFragment fragment;

    ShowChooserClickListener(ModularityFragment modularityFragment) {

        fragment = modularityFragment;
    }

    @Override
    public void onClick(View v) {
        fragment.showModuleChooser();
    }
}
