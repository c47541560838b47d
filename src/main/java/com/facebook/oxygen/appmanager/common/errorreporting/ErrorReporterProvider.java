package com.facebook.oxygen.appmanager.common.errorreporting;

import com.facebook.inject.InjectionContext;

/** Gives components that take their members from the injector an {@link ErrorReporter}. */
public class ErrorReporterProvider {

  public static ErrorReporter getInstance(InjectionContext injector) {
    return ErrorReporterFactory.get(injector);
  }
}
