/*
 * Passes tasks to AbstractQueueExecutor, with an unbounded LinkedBlockingQueue and the given
 * executor to run them.
 */
package com.facebook.oxygen.common.executors.serial;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.common.executors.base.AbstractQueueExecutor;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Serial executor.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class SerialExecutor extends AbstractQueueExecutor
    implements SerialListeningExecutorService {

  public SerialExecutor(Executor executor) {
    super("SerialExecutor", 1, executor, new LinkedBlockingQueue<Runnable>());
  }

  /**
   * Synchronized, so concurrent callers enqueue through execute one at a time on this instance's
   * monitor.
   */
  @Override
  public synchronized void execute(Runnable task) {
    super.execute(task);
  }
}
