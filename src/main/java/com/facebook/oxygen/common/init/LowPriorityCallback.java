package com.facebook.oxygen.common.init;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;

/** Completes the initialization future if the low priority initializers succeed. */
class LowPriorityCallback implements FutureCallback<Object> {
  final InitOrchestrator runner;
  final SettableFuture future;

  LowPriorityCallback(InitOrchestrator runner, SettableFuture future) {
    this.runner = runner;
    this.future = future;
  }

  /**
   * Completing the future triggers InitCompletionTask. A SettableFuture keeps only its first
   * result, so later set calls have no effect.
   */
  @Override
  public void onSuccess(Object result) {
    // Complete initialization
    future.set(null);
  }

  @Override
  public void onFailure(Throwable error) {
    // Forward error to future
    future.setException(error);
  }
}
