/*
 * Holds callers back until initialization is declared finished. markInitialized sets a flag under
 * a lock and signals every waiter, isInitialized reads the flag, and awaitInitialized parks on the
 * condition for at most fifteen minutes. One shared gate is built lazily through getInstance.
 */
package com.facebook.oxygen.common.init;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Gating mechanism on which many threads can be parked while waiting for initialization to
 * complete.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class InitGate {

  private static volatile InitGate instance;

  /**
   * Fifteen minutes is 900,000,000,000 nanoseconds, well within a long.
   */
  private static final long TIMEOUT_NANOS = TimeUnit.NANOSECONDS.convert(15, TimeUnit.MINUTES);

  private final ReentrantLock lock = new ReentrantLock();
  private final Condition initializedCondition = lock.newCondition();
  private boolean initialized;

  public static final InitGate getInstance(InjectionContext injector, Object context) {
    // The unlocked null check skips the lock once a gate exists, and the volatile field makes that
    // read see a fully built gate. A gate is built only when obtain returns a scope, and the
    // finally block releases that scope even if construction throws.
    if (instance == null) {
      synchronized (InitGate.class) {
        PooledInjectionContext scope = PooledInjectionContext.obtain(instance, injector);
        if (scope != null) {
          try {
            injector.getApplicationInjector();
            instance = new InitGate();
          } finally {
            scope.release();
          }
        }
      }
    }
    return instance;
  }

  public InitGate() {}

  public boolean isInitialized() {
    lock.lock();
    try {
      return initialized;
    } finally {
      lock.unlock();
    }
  }

  /** Marks the gate as initialized and wakes up all waiters. */
  protected void markInitialized() {
    lock.lock();
    try {
      initialized = true;
      // Uses signalAll because any number of threads may be parked on the condition.
      initializedCondition.signalAll();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Blocks until initialization completes.
   *
   * @throws RuntimeException if initialization takes too long (dead lock or bad performance).
   */
  public void awaitInitialized() {
    lock.lock();
    try {
      long remainingTimeout = TIMEOUT_NANOS;
      // The flag is rechecked after every wakeup. awaitNanos returns the time still left, so
      // repeated wakeups shorten one shared budget instead of restarting it.
      while (!initialized) {
        if (remainingTimeout <= 0) {
          throw new RuntimeException("Initialization dead-locked or took too long.");
        }

        remainingTimeout = initializedCondition.awaitNanos(remainingTimeout);
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag before wrapping, so callers further up can still see the
      // interrupt.
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    } finally {
      lock.unlock();
    }
  }
}
