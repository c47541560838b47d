/*
 * Fans each init lifecycle event out to the listener set bound for it. State listeners get pre-
 * and post-init. Stage listeners get the start and end of the high priority phase and each task
 * add or remove in it, and priority listeners get the same for the low priority phase. Each method
 * fetches its set on every call and wraps every listener call in a try block, so a throwing
 * listener is passed to the exception handlers and the rest still run. When no handler is bound,
 * the failure is rethrown instead and the remaining listeners of that event are skipped.
 */
package com.facebook.oxygen.common.init;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.common.init.listeners.InitStageListener;
import com.facebook.oxygen.common.init.listeners.InitStateListener;
import com.facebook.oxygen.common.init.listeners.PriorityInitListener;

import java.util.Set;

/** Dispatches init lifecycle events to the registered listeners. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class InitEventDispatcher {

  private InjectionContext injectionContext;

  /**
   * The context argument is unused.
   */
  public static final InitEventDispatcher create(InjectionContext injector, Object context) {
    return new InitEventDispatcher(injector);
  }

  public InitEventDispatcher(InjectionContext injector) {
    injectionContext = new InjectionContext(4, injector);
  }

  /**
   * Called from the orchestrator's start on the caller's thread, before any initializer is
   * submitted.
   */
  public void notifyPreInit() {
    for (InitStateListener listener :
        (Set<InitStateListener>)
            ServiceLocator.getInstance(0, InitBindings.Keys.initListeners, injectionContext)) {
      try {
        listener.onInitStarted();
      } catch (Throwable e) {
        reportListenerFailure(listener, e);
      }
    }
  }

  /**
   * Runs from the completion task after the gate is marked, whether the init future succeeded or
   * failed.
   */
  public void notifyPostInit() {
    for (InitStateListener listener :
        (Set<InitStateListener>)
            ServiceLocator.getInstance(0, InitBindings.Keys.initListeners, injectionContext)) {
      try {
        listener.onInitCompleted();
      } catch (Throwable e) {
        reportListenerFailure(listener, e);
      }
    }
  }

  public void notifyHighPriorityStart() {
    for (InitStageListener listener :
        (Set<InitStageListener>)
            ServiceLocator.getInstance(
                1, InitBindings.Keys.highPriorityListeners, injectionContext)) {
      try {
        listener.beginHipriPhase();
      } catch (Throwable e) {
        reportListenerFailure(listener, e);
      }
    }
  }

  /**
   * Sent just before each high priority initializer runs; the matching removal is sent after it
   * returns or after its failure has been handled.
   */
  public void notifyInitializerAdded(Initializer initializer) {
    for (InitStageListener listener :
        (Set<InitStageListener>)
            ServiceLocator.getInstance(
                1, InitBindings.Keys.highPriorityListeners, injectionContext)) {
      try {
        listener.addHipriTask(initializer);
      } catch (Throwable e) {
        reportListenerFailure(listener, e);
      }
    }
  }

  public void notifyLowPriorityAdded(LowPriorityInitializer initializer) {
    for (PriorityInitListener listener :
        (Set<PriorityInitListener>)
            ServiceLocator.getInstance(
                2, InitBindings.Keys.lowPriorityListeners, injectionContext)) {
      try {
        listener.addLopriTask(initializer);
      } catch (Throwable e) {
        reportListenerFailure(listener, e);
      }
    }
  }

  public void notifyInitializerRemoved(Initializer initializer) {
    for (InitStageListener listener :
        (Set<InitStageListener>)
            ServiceLocator.getInstance(
                1, InitBindings.Keys.highPriorityListeners, injectionContext)) {
      try {
        listener.removeHipriTask(initializer);
      } catch (Throwable e) {
        reportListenerFailure(listener, e);
      }
    }
  }

  public void notifyLowPriorityRemoved(LowPriorityInitializer initializer) {
    for (PriorityInitListener listener :
        (Set<PriorityInitListener>)
            ServiceLocator.getInstance(
                2, InitBindings.Keys.lowPriorityListeners, injectionContext)) {
      try {
        listener.removeLopriTask(initializer);
      } catch (Throwable e) {
        reportListenerFailure(listener, e);
      }
    }
  }

  /**
   * Sent once the whole high priority set has been processed; it is never reached if a failure
   * with no handlers escapes the orchestrator's loop.
   */
  public void notifyHighPriorityEnd() {
    for (InitStageListener listener :
        (Set<InitStageListener>)
            ServiceLocator.getInstance(
                1, InitBindings.Keys.highPriorityListeners, injectionContext)) {
      try {
        listener.endHipriPhase();
      } catch (Throwable e) {
        reportListenerFailure(listener, e);
      }
    }
  }

  public void notifyLowPriorityStart() {
    for (PriorityInitListener listener :
        (Set<PriorityInitListener>)
            ServiceLocator.getInstance(
                2, InitBindings.Keys.lowPriorityListeners, injectionContext)) {
      try {
        listener.beginLopriPhase();
      } catch (Throwable e) {
        reportListenerFailure(listener, e);
      }
    }
  }

  public void notifyLowPriorityEnd() {
    for (PriorityInitListener listener :
        (Set<PriorityInitListener>)
            ServiceLocator.getInstance(
                2, InitBindings.Keys.lowPriorityListeners, injectionContext)) {
      try {
        listener.endLopriPhase();
      } catch (Throwable e) {
        reportListenerFailure(listener, e);
      }
    }
  }

  /**
   * Reports listener failures to the registered exception handlers. If no handlers are registered,
   * throws a RuntimeException wrapping the failure.
   */
  private void reportListenerFailure(Object listener, Throwable e) {
    Set<InitExceptionHandler> handlers =
        (Set<InitExceptionHandler>)
            ServiceLocator.getInstance(3, InitBindings.Keys.exceptionHandlers, injectionContext);

    // With an empty set, the failure becomes a RuntimeException naming the listener class. It
    // leaves the notify method and skips the later listeners. From notifyInitializerAdded, for
    // example, it also escapes the orchestrator's loop and fails that phase.
    if (handlers.isEmpty()) {
      String message = "Init listener failed: " + listener.getClass().getName();
      throw new RuntimeException(message, e);
    }

    // Each handler gets the same listener and throwable; a handler that throws stops the remaining
    // handlers and leaves the notify method.
    for (InitExceptionHandler handler : handlers) {
      handler.onListenerFailure(listener, e);
    }
  }
}
