/*
 * Builds a new ErrorReporter on every call, around the ErrorLogger bound in the given injector;
 * get and getInstance make the same call, and neither caches a reporter.
 */
package com.facebook.oxygen.appmanager.common.errorreporting;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;

/** Gives components that take their members from the injector an {@link ErrorReporter}. */
public class ErrorReporterFactory {

  public static ErrorReporter get(InjectionContext injector) {
    return new ErrorReporter((ErrorLogger) InjectorRegistry.getInstance(BindingKeys.ERROR_LOGGER, injector));
  }

  public static ErrorReporter getInstance(InjectionContext injector) {
    return get(injector);
  }
}
