/*
 * Queues runnables and runs them one at a time, in insertion order, when drainQueue is called.
 * execute appends a task and, with no drain outstanding, sends a run_pending_tasks request through
 * UpdateServiceClient. The queue and the drainPending flag are guarded by this object's monitor.
 */
package com.facebook.oxygen.appmanager.update.core;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.ServiceLocator;
import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.concurrent.Executor;

/** An Executor that runs its tasks sequentially. */
public class SerialTaskExecutor implements Executor {

  private final LinkedList<Runnable> taskQueue = Lists.newLinkedList();

  /**
   * Set by every execute; cleared only when drainQueue finds the queue empty or a task throws.
   */
  private boolean drainPending;

  private static volatile SerialTaskExecutor instance;
  private InjectionContext injector;

  public static final SerialTaskExecutor getInstance(
      InjectionContext injectionContext, Object unused) {
    if (instance == null) {
      synchronized (SerialTaskExecutor.class) {
        PooledInjectionContext pool$initializations =
            PooledInjectionContext.obtain(instance, injectionContext);
        if (pool$initializations != null) {
          try {
            InjectionContext injectionContext2 = injectionContext.getApplicationInjector();
            instance = new SerialTaskExecutor(injectionContext2);
          } finally {
            pool$initializations.release();
          }
        }
      }
    }
    return instance;
  }

  public SerialTaskExecutor(InjectionContext injectionContext) {
    this.injector = new InjectionContext(1, injectionContext);
  }

  @Override
  public synchronized void execute(Runnable runnable) {
    // While a drain request is outstanding, no second runPendingTasks is sent.
    boolean queueAlreadyDraining = drainPending;
    drainPending = true;
    taskQueue.add(runnable);
    // The first task with no drain outstanding asks the update service to drain the queue.
    if (!queueAlreadyDraining) {
      ((UpdateServiceClient) ServiceLocator.getInstance(0, BindingIds.BindingKeys.UPDATE_MANAGER2, injector))
          .runPendingTasks();
    }
  }

  /** Drains the queue. */
  public void drainQueue() {
    // Tasks are polled under the lock but run outside it, so execute can add work meanwhile; such
    // tasks run in this same loop with no new request.
    while (true) {
      Runnable task;
      synchronized (this) {
        if (taskQueue.isEmpty()) {
          drainPending = false;
          return;
        }
        task = taskQueue.poll();
      }
      try {
        task.run();
      } catch (Throwable t) {
        // After a throwing task, clearing the flag lets the next execute send a new request; tasks
        // still queued wait until then.
        synchronized (this) {
          drainPending = false;
        }
        throw t;
      }
    }
  }
}
