/*
 * Runs the continuation after a gatekeeper fetch whether it succeeds or fails, and reports the
 * failure only when it is not a network error.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.google.common.util.concurrent.FutureCallback;

/**
 * Holds the activity for error reporting and the step to run once the fetch has settled.
 */
class GatekeeperCallback implements FutureCallback<Void> {
  final StubInstallActivity activity;
  final Runnable continuation;

  GatekeeperCallback(StubInstallActivity activity, Runnable continuation) {
    this.activity = activity;
    this.continuation = continuation;
  }

  @Override
  public void onSuccess(Void aVoid) {
    continuation.run();
  }

  @Override
  public void onFailure(Throwable throwable) {
    // A network failure is expected when offline, so it is not sent to the error reporter; any
    // other failure is logged under the gatekeeper key.
    if (!activity.networkErrors.get().isNetworkException(throwable)) {
      activity.errorReporter.get().logError("StubInstallActivity_GATEKEEPER_FETCH", throwable);
    }
    // The failure path also continues, so a failed fetch never blocks the flow.
    continuation.run();
  }
}
