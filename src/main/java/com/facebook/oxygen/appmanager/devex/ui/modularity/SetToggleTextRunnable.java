/*
 * Sets the tracking toggle button's label; setToggleText posts it to the UI executor so the button
 * changes on the UI thread.
 */
package com.facebook.oxygen.appmanager.devex.ui.modularity;

class SetToggleTextRunnable implements Runnable {
    final String text;
    final ModularityFragment fragment;

    SetToggleTextRunnable(ModularityFragment modularityFragment, String text) {

        fragment = modularityFragment;
        this.text = text;
    }

    @Override
    public void run() {
        fragment.toggleButton.setText(text);
    }
}
