/*
 * Adapts an Android Handler to Guava's ListeningScheduledExecutorService. Plain tasks are posted,
 * delayed ones go through postDelayed, and each returned ScheduledTask pairs a future with the
 * Runnable actually posted, so cancel can also remove it from the handler. The remaining delay is
 * tracked separately as runAt on the given clock. The shutdown methods do not apply: the two
 * shutdown calls throw and the state queries return false.
 */
package com.facebook.oxygen.common.executors.handler;

import android.os.Handler;

import com.facebook.common.time.Clock;
import com.google.common.util.concurrent.AbstractListeningExecutorService;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on the thread of a {@link Handler}; delays are measured with the given clock. It
 * lives as long as the handler's looper and cannot be shut down.
 */
public class HandlerListeningScheduledExecutor extends AbstractListeningExecutorService
    implements ListeningScheduledExecutorService {
  private final Clock clock;
  private final Handler handler;

  public HandlerListeningScheduledExecutor(Clock clock, Handler handler) {
    this.clock = clock;
    this.handler = handler;
  }

  @Override
  public void execute(Runnable command) {
    // The inherited submit methods wrap their task in a future and also come through this post.
    handler.post(command);
  }

  @Override
  public ListenableScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
    return schedule(Executors.callable(command), delay, unit);
  }

  @Override
  public <V> ListenableScheduledFuture<V> schedule(
      Callable<V> callable, long delay, TimeUnit unit) {
    ListenableFutureTask<V> task = ListenableFutureTask.create(callable);
    // toMillis truncates, so 1500 microseconds becomes a 1 ms delay; the task is itself the posted
    // Runnable, so cancel can remove it.
    handler.postDelayed(task, unit.toMillis(delay));
    return new ScheduledTask<>(task, task, delay, unit);
  }

  @Override
  public ListenableScheduledFuture<?> scheduleAtFixedRate(
      Runnable command, long initialDelay, long period, TimeUnit unit) {
    // Both rates share one path, so each period counts from the end of the previous run: a command
    // taking 100 ms with a 1 s period starts about every 1.1 s.
    return scheduleWithFixedDelay(command, initialDelay, period, unit);
  }

  /** Repeats until the returned future is cancelled or the command throws. */
  @Override
  public ListenableScheduledFuture<?> scheduleWithFixedDelay(
      final Runnable command, long initialDelay, final long delay, final TimeUnit unit) {
    // Only cancel or a throwing command completes this future; it never gets a normal result.
    final SettableFuture<Void> result = SettableFuture.create();
    // A one-element array lets the anonymous Runnable reach the ScheduledTask that is built after
    // it.
    final ScheduledTask<Void>[] task = new ScheduledTask[1];
    Runnable repeat =
        new Runnable() {
          @Override
          public void run() {
            // Stops a run left over from a cancel, e.g. one that came during command.run, when
            // removeCallbacks had nothing to remove and the later postDelayed still went out.
            if (result.isDone()) {
              return;
            }
            try {
              command.run();
            } catch (RuntimeException e) {
              // The returned future fails with the exception and no repost follows; an Error is
              // not caught and reaches the looper.
              result.setException(e);
              return;
            }
            // runAt moves before the repost so that getDelay reports the time left until the next
            // run.
            task[0].runAt = clock.now() + unit.toMillis(delay);
            handler.postDelayed(this, unit.toMillis(delay));
          }
        };
    task[0] = new ScheduledTask<>(result, repeat, initialDelay, unit);
    handler.postDelayed(repeat, unit.toMillis(initialDelay));
    return task[0];
  }

  @Override
  public void shutdown() {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<Runnable> shutdownNow() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isShutdown() {
    return false;
  }

  @Override
  public boolean isTerminated() {
    return false;
  }

  @Override
  public boolean awaitTermination(long timeout, TimeUnit unit) {
    // Returns false at once without waiting, since this executor never terminates.
    return false;
  }

  /**
   * The future both scheduling paths return: Future calls forward to future, while posted is what
   * cancel removes from the handler.
   */
  private class ScheduledTask<V> extends ForwardingListenableFuture<V>
      implements ListenableScheduledFuture<V> {
    private final ListenableFuture<V> future;
    private final Runnable posted;
    /**
     * Absolute run time on the clock, read by getDelay as milliseconds; repeating tasks advance it
     * after each run.
     */
    long runAt;

    ScheduledTask(ListenableFuture<V> future, Runnable posted, long delay, TimeUnit unit) {
      this.future = future;
      this.posted = posted;
      this.runAt = clock.now() + unit.toMillis(delay);
    }

    @Override
    protected ListenableFuture<V> delegate() {
      return future;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      // Removing first keeps a task that has not started from running; a task already running is
      // not stopped, and the delegate's cancel gives the return value.
      handler.removeCallbacks(posted);
      return super.cancel(mayInterruptIfRunning);
    }

    @Override
    public long getDelay(TimeUnit unit) {
      // Negative once the run time has passed, e.g. runAt 1000 and now 1200 give -200 ms.
      return unit.convert(runAt - clock.now(), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed other) {
      // Orders by remaining delay, with the other task's delay also read in milliseconds.
      return Long.compare(getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
    }
  }
}
