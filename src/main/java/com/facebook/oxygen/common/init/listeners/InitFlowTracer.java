/*
 * Logs timing for the init flow by receiving init start and end events plus the begin, task and
 * end events of the high-priority and low-priority phases. Every event reads the injected clock
 * and logs its time since init start, and phase and task events also log their time since phase
 * start. Start times come from onInitStarted and startPhase. Each task's start time is kept by
 * object so that its completion can report a duration. The phase-end item count depends on
 * startPhase having cleared that map, so the begin-phase calls must come before their task calls.
 */
package com.facebook.oxygen.common.init.listeners;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.debug.log.DebugLogger;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.init.Initializer;
import com.facebook.oxygen.common.init.LowPriorityInitializer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class InitFlowTracer
    implements InitStageListener, InitStateListener, PriorityInitListener {
  /**
   * Volatile so the unlocked null check in getInstance sees an instance published by another
   * thread.
   */
  private static volatile InitFlowTracer instance;

  private InjectionContext injectionContext;

  public InitFlowTracer(InjectionContext injector) {
    this.clock = InjectorRegistry.getProvider(BindingIds.BindingKeys.CLOCK_ID, injectionContext);
    // Synchronized because task events may arrive from more than one thread.
    this.taskStartTimes = Collections.synchronizedMap(new HashMap());
    this.injectionContext = new InjectionContext(0, injector);
  }

  /** Lazily creates the singleton within a scoped injector. */
  public static final InitFlowTracer getInstance(InjectionContext injector, Object unused) {
    if (instance == null) {
      synchronized (InitFlowTracer.class) {
        // If obtain returns null, nothing is built and the method returns whatever instance holds,
        // which may still be null.
        PooledInjectionContext scopedInit = PooledInjectionContext.obtain(instance, injector);
        if (scopedInit != null) {
          try {
            InjectionContext scopedInjector = injector.getScopedInjector();
            try {
              // The scoped injector stays entered only while the constructor runs, and the finally
              // exits it even if construction throws.
              InjectorRegistry.enterScope(scopedInjector);
              instance = new InitFlowTracer(scopedInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            // Released in its own outer finally, so the pooled context is returned even if the
            // scope could not be entered.
            scopedInit.release();
          }
        }
      }
    }
    return instance;
  }

  private static final String TAG = "OxpInitFlow";

  /**
   * Entries are added when a task starts and are never removed on completion, so the map holds
   * every task started in the current phase.
   */
  private final Map<Object, Long> taskStartTimes;
  private final AtomicLong initStartTime = new AtomicLong();
  private final AtomicLong phaseStartTime = new AtomicLong();
  private final Provider<Clock> clock;

  @Override
  public void beginHipriPhase() {
    startPhase("hipri");
  }

  @Override
  public void addHipriTask(Initializer initializer) {
    logTaskStarted("hipri", getTypeName(initializer), initializer);
  }

  @Override
  public void removeHipriTask(Initializer initializer) {
    logTaskCompleted("hipri", getTypeName(initializer), initializer);
  }

  @Override
  public void endHipriPhase() {
    endPhase("hipri");
  }

  @Override
  public void beginLopriPhase() {
    startPhase("lopri");
  }

  @Override
  public void addLopriTask(LowPriorityInitializer lowPriorityInitializer) {
    logTaskStarted("lopri", getTypeName(lowPriorityInitializer), lowPriorityInitializer);
  }

  @Override
  public void removeLopriTask(LowPriorityInitializer lowPriorityInitializer) {
    logTaskCompleted("lopri", getTypeName(lowPriorityInitializer), lowPriorityInitializer);
  }

  @Override
  public void endLopriPhase() {
    endPhase("lopri");
  }

  @Override
  public void onInitStarted() {
    initStartTime.set(clock.get().now());
    // The elapsed time is printed as 0 because this call is itself the reference point.
    DebugLogger.info(TAG, "\u0394 %4dms | INIT STARTED.", 0);
  }

  @Override
  public void onInitCompleted() {
    // If onInitStarted never ran, initStartTime is still 0 and this prints the raw clock reading.
    DebugLogger.info(
        TAG, "\u0394 %4dms | INIT COMPLETE.", clock.get().now() - initStartTime.get());
  }

  private void startPhase(String name) {
    // Clearing here scopes both the durations and the item count to one phase.
    taskStartTimes.clear();
    final long elapsedMs = clock.get().now();
    final long elapsedSinceInitMs = elapsedMs - initStartTime.get();
    phaseStartTime.set(elapsedMs);
    DebugLogger.verbose(
        TAG, "\u0394 %4dms | (%s) \u0394 %3dms |- PHASE %s STARTED.",
        elapsedSinceInitMs, name, 0, name);
  }

  private void endPhase(String name) {
    final long elapsedMs = clock.get().now();
    final long elapsedSinceInitMs = elapsedMs - initStartTime.get();
    final long elapsedSincePhaseStartMs = elapsedMs - phaseStartTime.get();
    // This counts distinct tasks started since startPhase, whether or not they completed.
    final int numItems = taskStartTimes.size();
    DebugLogger.debug(
        TAG, "\u0394 %4dms | (%s) \u0394 %3dms |- PHASE %s COMPLETE, %d items initialized",
        elapsedSinceInitMs, name, elapsedSincePhaseStartMs, name, numItems);
  }

  private void logTaskStarted(String type, String name, Object token) {
    final long elapsedMs = clock.get().now();
    final long elapsedSinceInitMs = elapsedMs - initStartTime.get();
    final long elapsedSincePhaseStartMs = elapsedMs - phaseStartTime.get();
    // The clock is read a second time, so this start value can differ slightly from elapsedMs.
    taskStartTimes.put(token, clock.get().now());
    DebugLogger.verbose(
        TAG, "\u0394 %4dms | (%s) \u0394 %3dms |-- started  %s.",
        elapsedSinceInitMs, type, elapsedSincePhaseStartMs, name);
  }

  private void logTaskCompleted(String type, String name, Object token) {
    final long elapsedMs = clock.get().now();
    final long elapsedSinceInitMs = elapsedMs - initStartTime.get();
    final long elapsedSincePhaseStartMs = elapsedMs - phaseStartTime.get();

    Long startTime = taskStartTimes.get(token);
    // A completion without a recorded start, for example one from a previous phase after the map
    // was cleared, logs ?? instead of a duration.
    if (startTime == null) {
      DebugLogger.verbose(
          TAG, "\u0394 %4dms | (%s) \u0394 %3dms |-- complete %s (\u0394 ??ms)",
          elapsedSinceInitMs, type, elapsedSincePhaseStartMs, name);
      return;
    }
    // Example: init starts at 900, the phase at 1000, the task at 1020, and it completes at 1050.
    // The log then shows 150 since init, 50 since phase start and a 30 ms duration.
    long duration = clock.get().now() - startTime;
    DebugLogger.debug(
        TAG, "\u0394 %4dms | (%s) \u0394 %3dms |-- complete %s (\u0394 %dms)",
        elapsedSinceInitMs, type, elapsedSincePhaseStartMs, name, duration);
  }

  private String getTypeName(Object object) {
    return object.getClass().getSimpleName();
  }
}
