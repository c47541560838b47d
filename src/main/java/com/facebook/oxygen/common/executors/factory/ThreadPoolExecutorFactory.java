package com.facebook.oxygen.common.executors.factory;

import android.annotation.SuppressLint;

import com.facebook.inject.InjectorRegistry;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.executors.ExecutorsModule;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Factory for thread pools: <br>
 * 1. scheduled thread pools of two threads <br>
 * 2. thread pools with core sizes derived from the number of processors <br>
 */
@SuppressLint("BadMethodUse-java.util.concurrent.ThreadPoolExecutor._Constructor")
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ThreadPoolExecutorFactory {
  private final int backgroundPoolSize;
  private final int normalPoolSize;
  private final int foregroundPoolSize;

  public static final ThreadPoolExecutorFactory getInstance(final InjectionContext injectionContext) {
    return (ThreadPoolExecutorFactory)
        InjectorRegistry.getInstance(
            ExecutorsModule.BindingIds.THREAD_POOL_EXECUTOR_FACTORY,
            injectionContext,
            null);
  }

  private static volatile ThreadPoolExecutorFactory instance;

  /**
   * If obtain returns null, nothing is created and this call returns whatever the field already
   * holds, possibly null.
   */
  public static final ThreadPoolExecutorFactory getInstance(final InjectionContext injectionContext, final Object ignored) {
    // The volatile field lets callers see a published instance without taking the lock.
    if (instance == null) {
      synchronized (ThreadPoolExecutorFactory.class) {
        PooledInjectionContext pooledScope = PooledInjectionContext.obtain(instance, injectionContext);
        if (pooledScope != null) {
          try {
            injectionContext.getApplicationInjector();
            instance = new ThreadPoolExecutorFactory();
          } finally {
            pooledScope.release();
          }
        }
      }
    }
    return instance;
  }

  public ThreadPoolExecutorFactory() {
    int cores = Runtime.getRuntime().availableProcessors();
    // Pool sizes come from the processor count, with a floor. For example, 4 cores give background
    // 5, normal 8 and foreground 9, while 1 core gives 2, 2 and 3.
    backgroundPoolSize = Math.max(cores + 1, 2);
    normalPoolSize = Math.max(cores * 2, 2);
    foregroundPoolSize = Math.max(cores * 2 + 1, 3);
  }

  public int getBackgroundPoolSize() {
    return backgroundPoolSize;
  }

  public int getForegroundPoolSize() {
    return foregroundPoolSize;
  }

  private static final long THREAD_KEEP_ALIVE_SEC = 15;

  /** To be used for low-priority tasks. Threads run with background priority. */
  public ThreadPoolExecutor newBackgroundExecutor(String purpose) {
    // A SynchronousQueue holds no tasks, so a submission that finds every thread busy starts a new
    // thread, up to Integer.MAX_VALUE. Threads beyond the core size exit after 15 idle seconds.
    return new ThreadPoolExecutor(
        backgroundPoolSize,
        Integer.MAX_VALUE,
        THREAD_KEEP_ALIVE_SEC,
        TimeUnit.SECONDS,
        new SynchronousQueue<Runnable>(),
        new NamedThreadFactory("Bg_" + purpose, ThreadPriority.BACKGROUND));
  }

  /** To be used for normal tasks. Threads run with normal priority. */
  public ThreadPoolExecutor newNormalExecutor(String purpose) {
    // Same pool shape as the background executor; only the core size, the name prefix and the
    // priority differ.
    return new ThreadPoolExecutor(
        normalPoolSize,
        Integer.MAX_VALUE,
        THREAD_KEEP_ALIVE_SEC,
        TimeUnit.SECONDS,
        new SynchronousQueue<Runnable>(),
        new NamedThreadFactory("Norm_" + purpose, ThreadPriority.NORMAL));
  }

  /** To be used for high-priority tasks. Threads run with foreground priority. */
  public ThreadPoolExecutor newForegroundExecutor(String purpose) {
    // Same pool shape as the background executor; only the core size, the name prefix and the
    // priority differ.
    return new ThreadPoolExecutor(
        foregroundPoolSize,
        Integer.MAX_VALUE,
        THREAD_KEEP_ALIVE_SEC,
        TimeUnit.SECONDS,
        new SynchronousQueue<Runnable>(),
        new NamedThreadFactory("Fg_" + purpose, ThreadPriority.FOREGROUND));
  }

  /**
   * To be used for scheduled tasks, which are supposed to perform some actions at certain time (from
   * now)
   */
  public ScheduledThreadPoolExecutor newScheduledExecutor(String purpose) {
    // Keeps a core of two threads. Its work queue is unbounded, so extra tasks wait in the queue
    // instead of adding threads.
    return new ScheduledThreadPoolExecutor(
        2,
        new NamedThreadFactory("ScNorm_" + purpose, ThreadPriority.NORMAL));
  }
}
