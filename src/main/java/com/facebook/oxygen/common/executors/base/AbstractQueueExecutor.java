/*
 * Limits how many tasks of one queue run at once on a shared executor. execute queues the task
 * and, while fewer than maxConcurrency drain loops are going, starts another drain on the
 * executor. Each drain runs queued tasks in FIFO order until the queue is empty, then gives up its
 * slot. The running count, the queue and the shutdown flag are all guarded by this object's
 * monitor.
 */
package com.facebook.oxygen.common.executors.base;

import com.google.common.util.concurrent.AbstractListeningExecutorService;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Queues tasks and runs at most maxConcurrency of them at a time on a shared executor. A full
 * queue rejects the task.
 */
public abstract class AbstractQueueExecutor extends AbstractListeningExecutorService {
  private final String name;
  private final int maxConcurrency;
  private final Executor executor;
  private final BlockingQueue<Runnable> queue;
  /**
   * Number of drain loops started and not yet finished; execute only adds one while it is below
   * maxConcurrency.
   */
  private int running;
  private boolean shutdown;

  protected AbstractQueueExecutor(
      String name, int maxConcurrency, Executor executor, BlockingQueue<Runnable> queue) {
    this.name = name;
    this.maxConcurrency = maxConcurrency;
    this.executor = executor;
    this.queue = queue;
  }

  public static ListeningExecutorService create(
      String name, int maxConcurrency, int maxQueueSize, Executor executor) {
    // The anonymous subclass exists because the class is abstract. The LinkedBlockingQueue caps
    // pending tasks at maxQueueSize, which must be positive or its constructor throws.
    return new AbstractQueueExecutor(
        name, maxConcurrency, executor, new LinkedBlockingQueue<Runnable>(maxQueueSize)) {};
  }

  @Override
  public void execute(Runnable task) {
    synchronized (this) {
      if (shutdown) {
        throw new RejectedExecutionException(name + " is shut down");
      }
      if (!queue.offer(task)) {
        throw new RejectedExecutionException(name + " queue is full");
      }
      // With maxConcurrency 2 and three tasks submitted together, the first two start drains and
      // the third waits in the queue until one of those drains polls it.
      if (running >= maxConcurrency) {
        return;
      }
      running++;
    }
    // Called outside the lock so the executor's own work does not block other callers of execute.
    executor.execute(this::drain);
  }

  private void drain() {
    while (true) {
      Runnable task;
      synchronized (this) {
        task = queue.poll();
        // An empty queue ends this drain; notifyAll wakes awaitTermination so it can recheck
        // isTerminated.
        if (task == null) {
          running--;
          notifyAll();
          return;
        }
      }
      try {
        task.run();
      } catch (RuntimeException e) {
        // Hand this slot to a new drain so queued tasks keep running, then let the exception out.
        try {
          executor.execute(this::drain);
        } catch (RuntimeException rejected) {
          // If the executor refuses the new drain, the slot is released instead, so running does
          // not stay counted.
          synchronized (this) {
            running--;
            notifyAll();
          }
        }
        throw e;
      }
    }
  }

  @Override
  public synchronized void shutdown() {
    // Only new tasks are refused; queued tasks are still run by the drains already going.
    shutdown = true;
  }

  @Override
  public synchronized List<Runnable> shutdownNow() {
    shutdown = true;
    List<Runnable> pending = new ArrayList<>();
    // Queued tasks are removed and returned; tasks already running are left to finish.
    queue.drainTo(pending);
    return pending;
  }

  @Override
  public synchronized boolean isShutdown() {
    return shutdown;
  }

  @Override
  public synchronized boolean isTerminated() {
    return shutdown && running == 0 && queue.isEmpty();
  }

  @Override
  public synchronized boolean awaitTermination(long timeout, TimeUnit unit)
      throws InterruptedException {
    // Before shutdown isTerminated is false, so without a shutdown call this waits out the whole
    // timeout and returns false.
    long deadline = System.nanoTime() + unit.toNanos(timeout);
    while (!isTerminated()) {
      long left = deadline - System.nanoTime();
      if (left <= 0) {
        return false;
      }
      // timedWait releases the monitor so drains can update running; after any wakeup the time
      // left is recomputed from the deadline.
      TimeUnit.NANOSECONDS.timedWait(this, left);
    }
    return true;
  }
}
