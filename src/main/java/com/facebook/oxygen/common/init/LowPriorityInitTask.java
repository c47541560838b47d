package com.facebook.oxygen.common.init;

/** Task that runs all the low priority {@link LowPriorityInitializer} items. */
class LowPriorityInitTask implements Runnable {
  final InitOrchestrator runner;

  LowPriorityInitTask(InitOrchestrator runner) {
    this.runner = runner;
  }

  @Override
  public void run() {
    // An escaping exception reaches LowPriorityCallback.onFailure and fails the init future.
    runner.runLowPriorityInitializers();
  }
}
