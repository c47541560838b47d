/*
 * Writes a readable snapshot of the init setup to a dump stream. It prints whether the gate
 * reports initialized, then the class of each registered high and low priority initializer, state
 * listener, stage listener, low priority listener and exception handler, each group under its own
 * heading. Every set is looked up again on each dump, so the output shows the bindings as they are
 * at that moment.
 */
package com.facebook.oxygen.common.init;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.common.diagnostics.api.Dumpable;
import com.facebook.oxygen.common.diagnostics.api.IndentingPrintStream;
import com.facebook.oxygen.common.init.listeners.InitStageListener;
import com.facebook.oxygen.common.init.listeners.InitStateListener;
import com.facebook.oxygen.common.init.listeners.PriorityInitListener;

import java.util.Set;

/** Dumps init state for debugging purposes. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class InitDebugDumper implements Dumpable {

  private InjectionContext injectionContext;

  /**
   * The context argument is ignored; only the injector is used.
   */
  public static final InitDebugDumper create(InjectionContext injector, Object context) {
    return new InitDebugDumper(injector);
  }

  public InitDebugDumper(InjectionContext injector) {
    injectionContext = new InjectionContext(7, injector);
  }

  @Override
  public void dump(IndentingPrintStream out) {
    // Reads the flag under the gate's lock, so this prints false while initialization is still
    // running.
    out.println(
        "initialized: "
            + ((InitGate)
                    ServiceLocator.getInstance(0, InitBindings.Keys.initGate, injectionContext))
                .isInitialized());

    // Outer indent for all six sections. For example, starting at column 0, headings print at
    // column 2 and class names at column 4.
    out.increaseIndent(2);
    out.println("high pri initializers:");
    out.increaseIndent(2);
    for (Initializer i :
        (Set<Initializer>)
            ServiceLocator.getInstance(
                1, InitBindings.Keys.highPriorityInitializers, injectionContext)) {
      // Prints the class rather than toString, so the output does not depend on how each
      // initializer describes itself.
      out.println(i.getClass());
    }
    out.decreaseIndent(2);

    out.println("low pri initializers:");
    out.increaseIndent(2);
    for (LowPriorityInitializer i :
        (Set<LowPriorityInitializer>)
            ServiceLocator.getInstance(
                2, InitBindings.Keys.lowPriorityInitializers, injectionContext)) {
      out.println(i.getClass());
    }
    out.decreaseIndent(2);

    out.println("init listeners:");
    out.increaseIndent(2);
    for (InitStateListener l :
        (Set<InitStateListener>)
            ServiceLocator.getInstance(3, InitBindings.Keys.initListeners, injectionContext)) {
      out.println(l.getClass());
    }
    out.decreaseIndent(2);

    out.println("high pri init listeners:");
    out.increaseIndent(2);
    for (InitStageListener l :
        (Set<InitStageListener>)
            ServiceLocator.getInstance(
                4, InitBindings.Keys.highPriorityListeners, injectionContext)) {
      out.println(l.getClass());
    }
    out.decreaseIndent(2);

    out.println("low pri init listeners:");
    out.increaseIndent(2);
    for (PriorityInitListener l :
        (Set<PriorityInitListener>)
            ServiceLocator.getInstance(
                5, InitBindings.Keys.lowPriorityListeners, injectionContext)) {
      out.println(l.getClass());
    }
    out.decreaseIndent(2);

    out.println("init exception handlers:");
    out.increaseIndent(2);
    for (InitExceptionHandler h :
        (Set<InitExceptionHandler>)
            ServiceLocator.getInstance(6, InitBindings.Keys.exceptionHandlers, injectionContext)) {
      out.println(h.getClass());
    }
    out.decreaseIndent(2);
    // Balances the outer increase above; without it, everything the caller prints after this dump
    // would stay shifted right.
    out.decreaseIndent(2);
  }

  @Override
  public String getLabel() {
    return "init";
  }
}
