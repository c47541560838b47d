package com.facebook.oxygen.common.errorreporting.logging;

import com.facebook.acra.CustomReportDataSupplier;

/**
 * A logger for error events.
 */
public interface ErrorLogger {

  /**
   * Reports a new event with the given message.
   *
   * @param message The message to report.
   */
  void reportMessage(String message);

  /**
   * Reports the given error report.
   *
   * @param errorReport The error report to report.
   */
  void report(ErrorReport errorReport);

  /**
   * Adds a custom data supplier for the given key.
   *
   * @param key The key to associate the supplier with.
   * @param customReportDataSupplier The supplier to use for the key.
   */
  void addCustomDataSupplier(String key, CustomReportDataSupplier customReportDataSupplier);

  /**
   * Adds a custom field.
   *
   * @param key The key of the custom field.
   * @param value The value of the custom field.
   */
  void addCustomField(String key, String value);

  /**
   * Logs a warning message.
   *
   * @param tag The tag of the warning message.
   * @param message The warning message
   */
  void logWarning(String tag, String message);

  /**
   * Logs a non-fatal error event with the given frame name, error message and exception.
   *
   * @param tag The tag of the error report.
   * @param message The error message
   * @param throwable Optional exception associated with the error.
   */
  void logError(String tag, String message, Throwable throwable);

  /**
   * Logs a non-fatal error event with the given frame name and exception.
   *
   * @param tag The tag of the error report.
   * @param throwable The exception associated with the error.
   */
  void logError(String tag, Throwable throwable);

  /**
   * Logs a soft error event with the given frame name and error message.
   *
   * @param tag The tag of the error report.
   * @param message The error message
   */
  void logSoftError(String tag, String message);

  /**
   * Logs a non-fatal error event with the given frame name, error message and
   * exception. It's the soft version of {@link #logError(String, String, Throwable)}.
   *
   * @param tag The tag of the error report.
   * @param throwable The exception associated with the error.
   */
  void logSoftError(String tag, String message, Throwable throwable);

  /**
   * Logs a non-fatal error event with the given frame name and
   * exception. It's the soft version of {@link #logError(String, Throwable)}.
   *
   * @param tag The tag of the error report.
   * @param throwable The exception associated with the error.
   */
  void logSoftError(String tag, Throwable throwable);

  /**
   * Logs a soft event with the given frame name and error message.
   */
  void logSoft(String tag, String message);

  /** The same as {@link #logError(String, String, Throwable)} without an exception. */
  default void reportError(String tag, String message) {
    logError(tag, message, null);
  }

  /** The same as {@link #logError(String, Throwable)}. */
  default void reportException(String tag, Throwable throwable) {
    logError(tag, throwable);
  }

  /** The same as {@link #logError(String, String, Throwable)}. */
  default void reportException(String tag, String message, Throwable throwable) {
    logError(tag, message, throwable);
  }
}
