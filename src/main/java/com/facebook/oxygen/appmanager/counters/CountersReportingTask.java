package com.facebook.oxygen.appmanager.counters;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorLike;
import com.facebook.inject.InjectorScope;
import com.facebook.inject.Provider;
import com.facebook.inject.SingletonGuard;
import com.facebook.preloads.platform.common.counters.reporting.CountersReporter;
import com.facebook.preloads.platform.common.periodicwork.PeriodicTask;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

public class CountersReportingTask implements PeriodicTask {

  private static volatile CountersReportingTask instance;
  private final Provider<CountersReporter> reporter;
  private final Provider<FeatureFlags> flags;
  private InjectionContext injectionContext;

  /**
   * Double-checked singleton built in the root injector's scope. Scope exit and guard release run
   * in finally blocks even if construction throws.
   */
  public static final CountersReportingTask getInstance(final InjectorLike injector, final Object ignored) {
    if (instance == null) {
      synchronized (CountersReportingTask.class) {
        SingletonGuard guard = SingletonGuard.acquire(instance, injector);
        if (guard != null) {
          try {
            InjectorLike rootInjector = injector.getRootInjector();
            try {
              InjectorScope.enter(rootInjector);
              instance = new CountersReportingTask(rootInjector);
            } finally {
              InjectorScope.exit();
            }
          } finally {
            guard.release();
          }
        }
      }
    }
    return instance;
  }

  public CountersReportingTask(final InjectorLike injector) {
    this.reporter = InjectorScope.lazyProvider(BindingIds.BindingKeys.COUNTERS_REPORTER_ID, injectionContext);
    this.flags = InjectorScope.lazyProvider(BindingIds.BindingKeys.FEATURE_FLAGS_ID, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  @Override
  public void execute() {
    // The flag is checked on every run, so the reporter is not resolved at all while counter
    // reporting is off, which is the default.
    if (this.flags.get().isEnabled("appmanager_counter_reporting")) {
      this.reporter.get().report();
    }
  }

  @Override
  public String getName() {
    // Fixed name identifying this task to the periodic-work framework.
    return "CountersReporter";
  }
}
