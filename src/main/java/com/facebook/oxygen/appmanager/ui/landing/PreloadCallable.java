/*
 * Wraps a gatekeeper sync with the server as a Callable, so it can be submitted to an executor.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import java.util.concurrent.Callable;

class PreloadCallable implements Callable<Void> {
  final StubInstallActivity activity;

  PreloadCallable(StubInstallActivity activity) {
    this.activity = activity;
  }

  @Override
  public Void call() {
    activity.gatekeeperCache.get().syncFromServer();
    // Void calls have no value to give, so null is the only possible return.
    return null;
  }
}
