/*
 * Runs once the overall init future completes: it opens the init gate and then sends the post-init
 * event to the state listeners.
 */
package com.facebook.oxygen.common.init;

import com.facebook.inject.ServiceLocator;

/** Task that notifies the initialization gate and listeners on completion. */
class InitCompletionTask implements Runnable {
  final InitOrchestrator runner;

  InitCompletionTask(InitOrchestrator runner) {
    this.runner = runner;
  }

  /**
   * The gate is marked first, so threads parked on it wake before any post-init listener runs.
   */
  @Override
  public void run() {
    ((InitGate) ServiceLocator.getInstance(0, InitBindings.Keys.initGate, runner.injectionContext))
        .markInitialized();
    ((InitEventDispatcher)
            ServiceLocator.getInstance(
                5, InitBindings.Keys.initDispatcher, runner.injectionContext))
        .notifyPostInit();
  }
}
