/*
 * Implements the convenience logging methods by building an ErrorReport and passing it to the
 * abstract report. Subclasses supply report, reportMessage, the custom-data methods and the
 * two-argument logSoftError.
 */
package com.facebook.oxygen.common.errorreporting.logging;

/**
 * Abstract implementation of {@link ErrorLogger} that provides default implementations
 * for the warning, error and soft error logging methods in terms of {@link
 * #report(ErrorReport)}.
 */
public abstract class BaseErrorLogger implements ErrorLogger {

  @Override
  public void logWarning(String tag, String message) {
    report(ErrorReport.create(tag, message));
  }

  @Override
  public void logError(String tag, String message, Throwable throwable) {
    // A null throwable falls back to a plain warning report, unlike logSoftError, which keeps a
    // null throwable on a soft report.
    if (throwable == null) {
      logWarning(tag, message);
    } else {
      report(ErrorReport.newBuilder(tag, message).setThrowable(throwable).build());
    }
  }

  @Override
  public void logError(String tag, Throwable throwable) {
    // The message is taken from the throwable and may be null.
    logError(tag, throwable.getMessage(), throwable);
  }

  @Override
  public void logSoft(String tag, String message) {
    report(ErrorReport.newBuilder(tag, message).setSoft(true).build());
  }

  @Override
  public void logSoftError(String tag, String message, Throwable throwable) {
    report(ErrorReport.newBuilder(tag, message).setSoft(true).setThrowable(throwable).build());
  }

  @Override
  public void logSoftError(String tag, Throwable throwable) {
    logSoftError(tag, throwable.getMessage(), throwable);
  }
}
