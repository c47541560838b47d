/*
 * Creates threads named with a fixed prefix plus a counter. Each task is wrapped in a
 * PriorityRunnable, which sets the thread's priority from inside the new thread before running the
 * task.
 */
package com.facebook.oxygen.common.executors.factory;

import com.facebook.infer.annotation.Nullsafe;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class NamedThreadFactory implements ThreadFactory {
  private final AtomicInteger threadCounter = new AtomicInteger(1);
  private final String threadNamePrefix;
  final int priority;

  public NamedThreadFactory(String baseName, int threadPriority) {
    this.threadNamePrefix = baseName;
    this.priority = threadPriority;
  }

  /** Creates factory with standard naming scheme and desired thread priority */
  public NamedThreadFactory(String baseName, ThreadPriority threadPriority) {
    this(baseName, threadPriority.getAndroidThreadPriority());
  }

  @Override
  public Thread newThread(Runnable r) {
    PriorityRunnable delegate = new PriorityRunnable(this, r);

    // The counter starts at 1 and increments atomically, so the prefix "Bg_sync" gives "Bg_sync1",
    // then "Bg_sync2", even when threads are created concurrently.
    String name = threadNamePrefix + threadCounter.getAndIncrement();
    return new Thread(delegate, name);
  }
}
