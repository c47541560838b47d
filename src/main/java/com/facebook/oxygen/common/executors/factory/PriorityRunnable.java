package com.facebook.oxygen.common.executors.factory;

import android.os.Process;

class PriorityRunnable implements Runnable {
  final NamedThreadFactory threadFactory;
  final Runnable delegate;

  PriorityRunnable(NamedThreadFactory threadFactory, Runnable delegate) {
    this.threadFactory = threadFactory;
    this.delegate = delegate;
  }

  @Override
  public void run() {
    // A failure to set the priority is swallowed so the task still runs; exceptions from the
    // delegate propagate.
    try {
      Process.setThreadPriority(threadFactory.priority);
    } catch (Throwable t2) {
      // ignore - if the priority can't be changed, run with the current one
    }
    delegate.run();
  }
}
