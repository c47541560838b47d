/*
 * Notifies shutdown listeners at most once, in insertion order. triggerShutdown sets the flag and
 * copies the set while holding the lock, then calls each listener outside it.
 */
package com.facebook.oxygen.common.lifecycle;

import java.util.LinkedHashSet;
import java.util.Set;

public class ShutdownNotifier {
  private final Set<ShutdownListener> listeners = new LinkedHashSet<>();
  private boolean shutdown;

  public void triggerShutdown() {
    final Set<ShutdownListener> newListeners;
    synchronized (this) {
      if (shutdown) {
        return;
      }
      shutdown = true;
      newListeners = new LinkedHashSet<>(listeners);
    }
    for (ShutdownListener listener : newListeners) {
      listener.onShutdown();
    }
  }
}
