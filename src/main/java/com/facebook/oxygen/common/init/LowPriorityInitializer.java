package com.facebook.oxygen.common.init;

/**
 * Initializer run in the low priority stage, after all the high priority {@link Initializer}
 * objects have run.
 *
 * <p>Failures are passed to the registered {@link InitExceptionHandler} objects.
 */
public interface LowPriorityInitializer {
  /**
   * Runs only if the high priority stage task completed without throwing.
   */
  void run();
}
