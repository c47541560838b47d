/*
 * Drives a two-phase startup. start sends the pre-init event, hooks the completion task onto a
 * settable future and submits the high priority pass to the background executor. The pass's
 * callback submits the low priority pass only if the high one succeeds, and the low priority
 * callback completes the future. A failure in either pass goes straight to the future and skips
 * the rest. Within a pass, initializers run one at a time between add and remove events, and their
 * failures go to the exception handlers.
 */
package com.facebook.oxygen.common.init;

import com.facebook.bindings.BindingIds;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.Set;

/**
 * Orchestrates initialization. Runs high and low priority initializers and reports their progress
 * through the {@link InitEventDispatcher}.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class InitOrchestrator {
  InjectionContext injectionContext;

  /**
   * The context argument is unused.
   */
  public static final InitOrchestrator create(InjectionContext injector, Object context) {
    return new InitOrchestrator(injector);
  }

  public InitOrchestrator(InjectionContext injector) {
    injectionContext = new InjectionContext(7, injector);
  }

  public ListenableFuture<Void> start() {

    // Returned to the caller; only the callbacks complete it, with null on success or with the
    // failing throwable.
    SettableFuture<Void> future = SettableFuture.create();

    // Notify all pre-init listeners
    ((InitEventDispatcher)
            ServiceLocator.getInstance(5, InitBindings.Keys.initDispatcher, injectionContext))
        .notifyPreInit();
    // A plain listener runs on any completion, so the gate is opened and post-init is sent even
    // when a pass fails.
    future.addListener(
        new InitCompletionTask(this),
        (ListeningExecutorService)
            ServiceLocator.getInstance(
                1, BindingIds.BindingKeys.BACKGROUND_EXECUTOR, injectionContext));

    // Everything after this point is asynchronous; start returns before any initializer has run.
    runHighPriorityAsync(future);

    return future;
  }

  private void runHighPriorityAsync(SettableFuture<Void> future) {
    ListenableFuture<?> highPriPromise =
        ((ListeningExecutorService)
                ServiceLocator.getInstance(
                    1, BindingIds.BindingKeys.BACKGROUND_EXECUTOR, injectionContext))
            .submit(new HighPriorityInitTask(this));

    Futures.addCallback(
        highPriPromise,
        new HighPriorityCallback(this, future),
        (ListeningExecutorService)
            ServiceLocator.getInstance(
                1, BindingIds.BindingKeys.BACKGROUND_EXECUTOR, injectionContext));
  }

  void runLowPriorityAsync(SettableFuture<Void> future) {
    ListenableFuture<?> lowPriPromise =
        ((ListeningExecutorService)
                ServiceLocator.getInstance(
                    1, BindingIds.BindingKeys.BACKGROUND_EXECUTOR, injectionContext))
            .submit(new LowPriorityInitTask(this));

    // This callback runs on the default executor, whereas the high priority callback runs on the
    // background executor.
    Futures.addCallback(
        lowPriPromise,
        new LowPriorityCallback(this, future),
        (ListeningExecutorService)
            ServiceLocator.getInstance(
                2, BindingIds.BindingKeys.defaultExecutor, injectionContext));
  }

  /** Runs all the high priority initializers of the process. */
  void runHighPriorityInitializers() {
    ((InitEventDispatcher)
            ServiceLocator.getInstance(5, InitBindings.Keys.initDispatcher, injectionContext))
        .notifyHighPriorityStart();

    // Runs the initializers in the set's iteration order, one after another, on the single thread
    // executing this task.
    for (Initializer initializer :
        (Set<Initializer>)
            ServiceLocator.getInstance(
                3, InitBindings.Keys.highPriorityInitializers, injectionContext)) {
      ((InitEventDispatcher)
              ServiceLocator.getInstance(5, InitBindings.Keys.initDispatcher, injectionContext))
          .notifyInitializerAdded(initializer);
      try {
        initializer.run();
      } catch (Throwable e) {
        // With handlers bound, this returns and the loop moves on to the next initializer. With
        // none, the RuntimeException escapes: the remove and end events are skipped, the submitted
        // task fails and the callback fails the init future.
        reportInitializerFailure(initializer, e);
      }
      ((InitEventDispatcher)
              ServiceLocator.getInstance(5, InitBindings.Keys.initDispatcher, injectionContext))
          .notifyInitializerRemoved(initializer);
    }

    ((InitEventDispatcher)
            ServiceLocator.getInstance(5, InitBindings.Keys.initDispatcher, injectionContext))
        .notifyHighPriorityEnd();
  }

  /** Runs all the low priority initializers of the process. */
  void runLowPriorityInitializers() {
    ((InitEventDispatcher)
            ServiceLocator.getInstance(5, InitBindings.Keys.initDispatcher, injectionContext))
        .notifyLowPriorityStart();

    for (LowPriorityInitializer initializer :
        (Set<LowPriorityInitializer>)
            ServiceLocator.getInstance(
                4, InitBindings.Keys.lowPriorityInitializers, injectionContext)) {
      ((InitEventDispatcher)
              ServiceLocator.getInstance(5, InitBindings.Keys.initDispatcher, injectionContext))
          .notifyLowPriorityAdded(initializer);
      try {
        initializer.run();
      } catch (Throwable e) {
        // Same rule as in the high priority pass; an escaping failure here fails the init future
        // even though the high priority pass already succeeded.
        reportInitializerFailure(initializer, e);
      }
      ((InitEventDispatcher)
              ServiceLocator.getInstance(5, InitBindings.Keys.initDispatcher, injectionContext))
          .notifyLowPriorityRemoved(initializer);
    }

    ((InitEventDispatcher)
            ServiceLocator.getInstance(5, InitBindings.Keys.initDispatcher, injectionContext))
        .notifyLowPriorityEnd();
  }

  /**
   * Reports initializer failures to the registered exception handlers. If no handlers are
   * registered, throws a RuntimeException wrapping the failure.
   *
   * @param initializer The initializer that failed
   * @param e The exception that was thrown
   */
  private void reportInitializerFailure(Object initializer, Throwable e) {
    Set<InitExceptionHandler> handlers =
        (Set<InitExceptionHandler>)
            ServiceLocator.getInstance(6, InitBindings.Keys.exceptionHandlers, injectionContext);

    // Example: an initializer that throws IllegalStateException with no handlers bound becomes
    // "Initializer failed: " plus its class name, with the original exception as the cause.
    if (handlers.isEmpty()) {
      String message = "Initializer failed: " + initializer.getClass().getName();
      throw new RuntimeException(message, e);
    }

    // Each handler gets the same initializer and throwable; a handler that throws ends this loop,
    // and its exception leaves the pass like an unhandled failure.
    for (InitExceptionHandler handler : handlers) {
      handler.onInitializerFailure(initializer, e);
    }
  }
}
