package com.facebook.oxygen.appmanager.common.errorreporting;

import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;

/**
 * The error reporting calls of the app's older components, made through the app's
 * {@link ErrorLogger}.
 */
public class ErrorReporter {
  private final ErrorLogger errorLogger;

  public ErrorReporter(ErrorLogger errorLogger) {
    this.errorLogger = errorLogger;
  }

  /** A soft error. */
  public void report(String category, String message) {
    errorLogger.logSoftError(category, message);
  }

  /** A soft error with its cause. */
  public void report(String category, String message, Throwable cause) {
    errorLogger.logSoftError(category, message, cause);
  }

  /** A soft error whose message is its cause's. */
  public void reportException(String category, Throwable cause) {
    errorLogger.logSoftError(category, String.valueOf(cause), cause);
  }

  public void reportError(String category, String message) {
    errorLogger.reportError(category, message);
  }

  public void warn(String category, String message) {
    errorLogger.logWarning(category, message);
  }
}
