package com.facebook.oxygen.common.analytics;

import com.facebook.bindings.BindingIds;
import android.content.Context;

import com.facebook.analytics2.logger.Analytics2Logger;
import com.facebook.analytics2.logger.EventType;
import com.facebook.analytics2.logger.LoggerSettings;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;

import java.util.Set;

/**
 * Our direct analytics client.
 *
 * This class is deprecated.
 */
@Deprecated
public class AnalyticsLogger {

  private InjectionContext injector;

  public static final AnalyticsLogger createInstance(
      InjectionContext injectionContext, Object unused) {
    return new AnalyticsLogger(injectionContext);
  }

  public AnalyticsLogger(InjectionContext injectionContext) {
    injector = new InjectionContext(3, injectionContext);
  }

  /**
   * Logs an event through the analytics2 logger and, if the result reports so, notifies the
   * bound result listeners.
   *
   * @param eventBuilder the event being built
   * @return the logger result for the event
   */
  @Deprecated
  public com.facebook.analytics2.logger.EventBuilder log(EventType eventBuilder) {
    com.facebook.analytics2.logger.EventBuilder logger =
        ((Analytics2Logger) ServiceLocator.getInstance(
            2, AnalyticsModule.Keys.loggerKey, injector)).getLogger(eventBuilder);
    // Only sampled events reach the listeners. An unsampled result is still returned to the
    // caller, just without notifications.
    if (logger.isSampled()) {
      for (ResultListener listener : (Set<ResultListener>) (Set) ServiceLocator
          .getInstance(1, AnalyticsModule.Keys.listenersKey, injector)) {
        listener.onResult(logger);
      }
    }
    return logger;
  }

  /**
   * Creates a {@link LoggerSettings} for the application context and the analytics2 logger.
   *
   * @return the settings object
   */
  public LoggerSettings createSettings() {
    // Pairs the bound context with the same logger that log() uses.
    return new LoggerSettings(
        (Context) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CONTEXT, injector),
        (Analytics2Logger) ServiceLocator.getInstance(
            2, AnalyticsModule.Keys.loggerKey, injector));
  }
}
