/*
 * Reports uncaught exceptions from the analytics handler threads to the ErrorLogger under a fixed
 * tag.
 */
package com.facebook.oxygen.common.analytics;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;

/**
 * The UncaughtExceptionHandler for the Analytics2HandlerThreadFactory. Reports errors to the
 * error logger.
 */
class FactoryExceptionHandler implements Thread.UncaughtExceptionHandler {
  /**
   * Keeps the factory rather than its injector, so the injector is read when an exception arrives.
   */
  final Analytics2HandlerThreadFactory factory;

  FactoryExceptionHandler(Analytics2HandlerThreadFactory factory) {
    this.factory = factory;
  }

  /**
   * The ErrorLogger is looked up on each exception; nothing is rethrown, and the failing thread
   * still ends afterwards.
   */
  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    ((ErrorLogger) ServiceLocator.getInstance(
        0, BindingIds.BindingKeys.ERROR_LOGGER, factory.injector))
        .logError("Analytics2HandlerThreadFactory", ex);
  }
}
