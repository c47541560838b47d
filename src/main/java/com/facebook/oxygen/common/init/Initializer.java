package com.facebook.oxygen.common.init;

/** Initializer run in the high priority stage of initialization. */
public interface Initializer {
  /**
   * Throws go to InitExceptionHandlers; with none registered, they abort the high priority stage.
   */
  void run();
}
