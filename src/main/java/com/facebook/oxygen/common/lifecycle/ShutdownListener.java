/*
 * Callback that ShutdownNotifier invokes when shutdown is triggered.
 */
package com.facebook.oxygen.common.lifecycle;

public interface ShutdownListener {
  void onShutdown();
}
