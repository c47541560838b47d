/*
 * Runnable that resets the owning SoftRestrictedModePreference's summary to ON or OFF from the
 * current soft mode state; its ChangeListener posts one per restricted-mode change.
 */
package com.facebook.oxygen.appmanager.devex.ui.restrictedmode;

class SoftRestrictedModeRefreshTask implements Runnable {
    final SoftRestrictedModePreference.ChangeListener listener;

    SoftRestrictedModeRefreshTask(SoftRestrictedModePreference.ChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        this.listener.preference.setSummary(
            this.listener.preference.softModeSettings.get().isSoftRestrictedMode() ?
                "ON" : "OFF");
    }
}
