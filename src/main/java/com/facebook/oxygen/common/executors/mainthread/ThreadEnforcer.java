package com.facebook.oxygen.common.executors.mainthread;

/** Utility to assert whether the code runs on the main thread. */
public interface ThreadEnforcer {
  void assertMainThread();

  void assertNotMainThread();

  /**
   * Same check as assertNotMainThread(), but with a failure message supplied by the caller.
   */
  void assertNotMainThread(String message);
}
