package com.facebook.oxygen.appmanager.devex.ui.version;

// Refreshes the version summary after a restricted mode change.
class SummaryRefreshTask implements Runnable {
    final VersionInfoPreference.RestrictedModeListener listener;

    SummaryRefreshTask(VersionInfoPreference.RestrictedModeListener restrictedModeListener) {
        this.listener = restrictedModeListener;
    }

    @Override
    public void run() {
        // The preference is reached through the listener, which holds its enclosing instance.
        this.listener.getPreference().updateSummary();
    }
}
