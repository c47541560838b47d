/*
 * Periodic work that sends counter reports only while the appmanager_counter_reporting flag is on.
 * run is the PeriodicWorkTask entry point and getName gives the task a fixed name; one instance is
 * created lazily in the application injector's scope, and the reporter and the flags are taken
 * from their providers only when run executes.
 */
package com.facebook.oxygen.appmanager.counters;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.preloads.platform.common.counters.reporting.CountersReporter;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

public class CountersReportingTask implements PeriodicWorkTask {

  private static volatile CountersReportingTask instance;
  private final Provider<CountersReporter> reporter;
  private final Provider<FeatureFlags> flags;
  private InjectionContext injectionContext;

  /**
   * Double-checked creation under the class lock; scope exit and guard release sit in finally
   * blocks so a failing constructor leaves neither open.
   */
  public static final CountersReportingTask getInstance(final InjectionContext injector, final Object ignored) {
    if (instance == null) {
      synchronized (CountersReportingTask.class) {
        PooledInjectionContext guard = PooledInjectionContext.obtain(instance, injector);
        if (guard != null) {
          try {
            InjectionContext rootInjector = injector.getApplicationInjector();
            try {
              InjectorRegistry.enterScope(rootInjector);
              instance = new CountersReportingTask(rootInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            guard.release();
          }
        }
      }
    }
    return instance;
  }

  public CountersReportingTask(final InjectionContext injector) {
    this.reporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.COUNTERS_REPORTER_ID, injectionContext);
    this.flags = InjectorRegistry.getLazy(BindingIds.BindingKeys.FEATURE_FLAGS_ID, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public void run() {
    // The flag is read on every run, so switching it takes effect at the next run; with the value
    // false declared in CounterFlags, run does nothing.
    if (this.flags.get().isEnabled("appmanager_counter_reporting")) {
      this.reporter.get().report();
    }
  }

  @Override
  public String getName() {
    return "CountersReporter";
  }
}
