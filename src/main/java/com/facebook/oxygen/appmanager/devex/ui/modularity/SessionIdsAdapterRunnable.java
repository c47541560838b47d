/*
 * Replaces the session id spinner's adapter with one built from a list of ids that
 * updateSessionIds has already sorted. It is posted to the UI executor because Android views must
 * be changed on the UI thread.
 */
package com.facebook.oxygen.appmanager.devex.ui.modularity;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

class SessionIdsAdapterRunnable implements Runnable {
    final Context context;
    final List<Long> sessions;
    final ModularityFragment fragment;

    SessionIdsAdapterRunnable(ModularityFragment modularityFragment, Context ctx, List<Long> list) {

        fragment = modularityFragment;
        context = ctx;
        sessions = list;
    }

    @Override
    public void run() {
        ArrayAdapter<Long> adapter =
                new ArrayAdapter<>(
                        context, android.R.layout.simple_spinner_item, sessions.toArray(new Long[] {}));
        fragment.sessionIdSpinner.setAdapter(adapter);
    }
}
