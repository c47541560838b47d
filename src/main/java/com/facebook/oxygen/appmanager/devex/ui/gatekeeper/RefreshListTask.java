/*
 * Runnable that calls the fragment's refreshList. It is queued on fetchExecutor after each store
 * change notification.
 */
package com.facebook.oxygen.appmanager.devex.ui.gatekeeper;

class RefreshListTask implements Runnable {
    final GatekeeperListFragment fragment;

    RefreshListTask(GatekeeperListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.refreshList();
    }
}
