/*
 * Puts a finished process load on screen: the entry count goes into the summary and the entries go
 * into the adapter. On failure, the summary shows the error and the list is emptied.
 */
package com.facebook.oxygen.appmanager.devex.ui.queuedinstall;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;

import java.util.List;

/**
 * Callback for the Future creating from loading the process list.
 */
class ProcessListCallback implements FutureCallback<List<ActiveProcessListFragment.ProcessEntry>> {
    final com.facebook.oxygen.appmanager.devex.ui.queuedinstall.ActiveProcessListFragment fragment;

    ProcessListCallback(
            com.facebook.oxygen.appmanager.devex.ui.queuedinstall.ActiveProcessListFragment
                    fragment) {

        this.fragment = fragment;
    }

    @Override
    public void onSuccess(List<ActiveProcessListFragment.ProcessEntry> processes) {
        fragment.summaryView.setText("active processes = " + processes.size());
        // setItems copies the list, so the loader's list is not kept.
        fragment.adapter.setItems(processes);
    }

    @Override
    public void onFailure(Throwable t) {
        fragment.summaryView.setText("Failed to fetch: " + t);
        // The adapter is cleared so that rows from an earlier load don't stay on screen under the
        // error text.
        fragment.adapter.setItems(ImmutableList.of());
    }
}
