/*
 * Refresh button handler. It runs the full refresh of status, installed packages, managed packages
 * and releases on the click thread, whereas onResume runs it on a background executor.
 */
package com.facebook.oxygen.appmanager.devex.ui.inspect;

import android.view.View;

class RefreshClickListener
    implements View.OnClickListener {
    final PackagesFragment owner;

    RefreshClickListener(final PackagesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final View view) {
        this.owner.refreshAll();
    }
}
