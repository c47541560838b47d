package com.facebook.oxygen.common.init;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;

/** Starts the low priority initializers if the high priority initializers succeed. */
class HighPriorityCallback implements FutureCallback<Object> {
  final InitOrchestrator runner;
  final SettableFuture future;

  HighPriorityCallback(InitOrchestrator runner, SettableFuture future) {
    this.runner = runner;
    this.future = future;
  }

  /**
   * Low priority is chained here, so it starts only after the high priority task returned without
   * throwing.
   */
  @Override
  public void onSuccess(Object result) {
    // Next, start the low-priority initializers
    runner.runLowPriorityAsync(future);
  }

  @Override
  public void onFailure(Throwable error) {
    // Forward error to future
    future.setException(error);
  }
}
