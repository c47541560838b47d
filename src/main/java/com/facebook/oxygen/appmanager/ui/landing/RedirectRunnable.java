/*
 * Moves the activity to the redirect check by setting its pending state and dispatching it.
 */
package com.facebook.oxygen.appmanager.ui.landing;

class RedirectRunnable implements Runnable {
  final StubInstallActivity activity;

  RedirectRunnable(StubInstallActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    // The pending state is set first, then dispatched.
    activity.setPendingState(StubInstallState.CHECK_REDIRECT_STATE);
    activity.dispatchState();
  }
}
