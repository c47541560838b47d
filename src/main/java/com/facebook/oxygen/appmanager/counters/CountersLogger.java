package com.facebook.oxygen.appmanager.counters;

import com.facebook.analytics2.logger.EventDescriptor;
import com.facebook.analytics2.logger.EventLogger;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorLike;
import com.facebook.inject.InjectorScope;
import com.facebook.inject.Provider;
import com.facebook.inject.SingletonGuard;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.preloads.platform.common.counters.reporting.LoggerSupplier;

public class CountersLogger implements LoggerSupplier {

  private static volatile CountersLogger instance;
  /**
   * One descriptor is shared by every logger this class hands out, so all counter events go under
   * it.
   */
  private static final EventDescriptor countersKey = EventDescriptor.create("counters", "oxygen_counters");
  private final Provider<AnalyticsLogger> analyticsProvider;
  private InjectionContext injectionContext;

  public CountersLogger(InjectorLike injector) {
    analyticsProvider = InjectorScope.lazyProvider(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, injectionContext);
    injectionContext = new InjectionContext(0, injector);
  }

  /**
   * Resolves through the factory map under CountersModule.Keys.contextKey.
   */
  public static final CountersLogger get(final InjectorLike injector) {
    return ((CountersLogger) BindingIds.FactoryMap.get(CountersModule.Keys.contextKey, injector, null));
  }

  /**
   * Double-checked singleton built in the root injector's scope. Scope exit and guard release run
   * in finally blocks.
   */
  public static final CountersLogger getInstance(final InjectorLike injector, final Object ignored) {
    if (instance == null) {
      synchronized (CountersLogger.class) {
        SingletonGuard guard = SingletonGuard.acquire(instance, injector);
        if (guard != null) {
          try {
            InjectorLike rootInjector = injector.getRootInjector();
            try {
              InjectorScope.enter(rootInjector);
              instance = new CountersLogger(rootInjector);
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

  @Override
  public EventLogger getLogger() {
    // Nothing is cached here: each call asks the analytics logger again.
    return analyticsProvider.get().log(countersKey);
  }
}
