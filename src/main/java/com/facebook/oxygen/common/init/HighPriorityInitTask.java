package com.facebook.oxygen.common.init;

/** Task that runs all the high priority {@link Initializer} items. */
class HighPriorityInitTask implements Runnable {
  final InitOrchestrator runner;

  HighPriorityInitTask(InitOrchestrator runner) {
    this.runner = runner;
  }

  @Override
  public void run() {
    // An escaping exception fails the init future, and the low priority stage never starts.
    runner.runHighPriorityInitializers();
  }
}
