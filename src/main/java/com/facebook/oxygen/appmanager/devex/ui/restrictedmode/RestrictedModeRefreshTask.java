/*
 * Runnable that recomputes the summary of the RestrictedModeStatusPreference that owns the given
 * change listener; one is posted for each restricted-mode change.
 */
package com.facebook.oxygen.appmanager.devex.ui.restrictedmode;

class RestrictedModeRefreshTask implements Runnable {
  final RestrictedModeStatusPreference.ChangeListener listener;

  RestrictedModeRefreshTask(RestrictedModeStatusPreference.ChangeListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    this.listener.preference.refreshSummary();
  }
}
