/*
 * Runnable posted to the UI executor when a sync fails. It shows a long toast in the preference's
 * context whose text is the throwable's toString.
 */
package com.facebook.oxygen.appmanager.devex.ui.gatekeeper;

import android.widget.Toast;

class ShowErrorToast implements Runnable {

    final GkQeSyncPreference preference;

    final Throwable error;

    ShowErrorToast(GkQeSyncPreference preference, Throwable error) {
        this.preference = preference;
        this.error = error;
    }

    @Override
    public void run() {
        Toast.makeText(preference.getContext(), error.toString(), + Toast.LENGTH_LONG).show();
    }
}
