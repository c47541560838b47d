// Stand-in for the maker's logging library: the pluggable back end behind DebugLogger.
package com.facebook.common.logging;

/** Receives the log lines that DebugLogger lets through. */
public interface LoggingDelegate {

  void setMinimumLoggingLevel(int level);

  int getMinimumLoggingLevel();

  boolean isLoggable(int level);

  void v(String tag, String msg);

  void v(String tag, String msg, Throwable tr);

  void d(String tag, String msg);

  void d(String tag, String msg, Throwable tr);

  void i(String tag, String msg);

  void i(String tag, String msg, Throwable tr);

  void w(String tag, String msg);

  void w(String tag, String msg, Throwable tr);

  void e(String tag, String msg);

  void e(String tag, String msg, Throwable tr);

  void wtf(String tag, String msg);

  void wtf(String tag, String msg, Throwable tr);

  void log(int priority, String tag, String msg);
}
