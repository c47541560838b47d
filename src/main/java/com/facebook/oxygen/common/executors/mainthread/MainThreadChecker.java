/*
 * Reports whether the calling thread is the application's main thread.
 */
package com.facebook.oxygen.common.executors.mainthread;

public interface MainThreadChecker {
  boolean isOnMainThread();
}
