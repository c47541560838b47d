/*
 * Hands the counters reporting code an event builder from the shared analytics logger, always
 * tagged with one fixed event type. One instance is created lazily in the application injector's
 * scope; get looks it up through the registry by CountersModule's context key, and CountersModule
 * exposes that object as its LoggerSupplier.
 */
package com.facebook.oxygen.appmanager.counters;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.analytics2.logger.EventType;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.inject.InjectorRegistry;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.preloads.platform.common.counters.reporting.LoggerSupplier;

public class CountersLogger implements LoggerSupplier {

  private static volatile CountersLogger instance;
  /**
   * Every builder from getLogger uses this one type, so all counter events share the
   * counters/oxygen_counters identity.
   */
  private static final EventType countersKey = EventType.create("counters", "oxygen_counters");
  private final Provider<AnalyticsLogger> analyticsProvider;
  private InjectionContext injectionContext;

  public CountersLogger(InjectionContext injector) {
    analyticsProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, injectionContext);
    injectionContext = new InjectionContext(0, injector);
  }

  public static final CountersLogger get(final InjectionContext injector) {
    return ((CountersLogger) InjectorRegistry.getInstance(CountersModule.Keys.contextKey, injector, null));
  }

  /**
   * Double-checked creation under the class lock; the scope exit and the guard release sit in
   * finally blocks, so a failing constructor leaves neither open.
   */
  public static final CountersLogger getInstance(final InjectionContext injector, final Object ignored) {
    if (instance == null) {
      synchronized (CountersLogger.class) {
        PooledInjectionContext guard = PooledInjectionContext.obtain(instance, injector);
        if (guard != null) {
          try {
            InjectionContext rootInjector = injector.getApplicationInjector();
            try {
              InjectorRegistry.enterScope(rootInjector);
              instance = new CountersLogger(rootInjector);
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

  @Override
  public EventBuilder getLogger() {
    // The analytics logger is taken from its provider only here, and log is called anew on every
    // getLogger call.
    return analyticsProvider.get().log(countersKey);
  }
}
