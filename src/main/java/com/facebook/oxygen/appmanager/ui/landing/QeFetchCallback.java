/*
 * Handles the outcome of the experiment fetch: success moves the activity on to install, and
 * failure either reports the error or shows the network failure dialog.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import com.google.common.util.concurrent.FutureCallback;

class QeFetchCallback implements FutureCallback<Void> {
  final StubInstallActivity activity;

  QeFetchCallback(StubInstallActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onSuccess(Void aVoid) {
    activity.startInstallOrWait();
  }

  /**
   * A non-network failure is only logged and a network failure only shows the dialog; neither path
   * calls startInstallOrWait, so a failed fetch stops the flow here.
   */
  @Override
  public void onFailure(Throwable throwable) {
    if (!activity.networkErrors.get().isNetworkException(throwable)) {
      activity.errorReporter.get().logError("StubInstallActivity_QE_FETCH", throwable);
    }
    if (activity.networkErrors.get().isNetworkException(throwable)) {
      activity.showNetworkFailureDialog();
    }
  }
}
