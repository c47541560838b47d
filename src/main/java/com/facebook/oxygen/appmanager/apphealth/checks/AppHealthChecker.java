package com.facebook.oxygen.appmanager.apphealth.checks;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.apphealth.metrics.AppHealthMetrics;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;

import java.util.Set;

/**
 * Checks that every app health source can read its metrics, so a source that fails is reported on
 * its own instead of going missing from the periodic app health event.
 */
public class AppHealthChecker {
  private final Set<AppHealthMetrics> sources;
  private final Provider<ErrorLogger> errorLogger;

  public static final AppHealthChecker create(InjectionContext injector, Object unused) {
    return new AppHealthChecker(injector);
  }

  public AppHealthChecker(InjectionContext injector) {
    sources = InjectorRegistry.getSet(BindingIds.BindingKeys.APP_HEALTH_METRICS_SET_ID, injector);
    errorLogger = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, injector);
  }

  public void checkAppHealth() {
    for (AppHealthMetrics source : sources) {
      try {
        source.getMetrics();
      } catch (RuntimeException e) {
        errorLogger.get().logError("AppHealthChecker_" + source.getName(), e);
      }
    }
  }
}
