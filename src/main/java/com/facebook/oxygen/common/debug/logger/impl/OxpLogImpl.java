/*
 * Writes log lines to the Android system log under a tag that combines this logger's own tag, the
 * process name when not in the main process, and the caller's tag. Each level method funnels into
 * println with the matching android.util.Log priority, from 2 for verbose through 6 for error.
 * When a throwable is given, its stack trace is appended after a newline. wtf also files an error
 * report, when a reporter was supplied, before logging at error priority.
 */
package com.facebook.oxygen.common.debug.logger.impl;

import android.util.Log;

import com.facebook.common.logging.Logger;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.common.errorreporting.api.ErrorReport;
import com.facebook.oxygen.common.errorreporting.api.ErrorReporter;

import javax.annotation.Nullable;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class OxpLogImpl implements Logger {
  private static final String EMPTY_STRING = "";

  private final String tag;

  private final com.facebook.common.process.ProcessInfo processInfo;
  @Nullable private final ErrorReporter errorReporter;

  /**
   * Starts at 0, so isLoggable returns true for every standard priority until setLogLevel is
   * called.
   */
  private int logLevel;

  public OxpLogImpl(String tag, @Nullable ErrorReporter errorReporter) {
    this.tag = tag;
    this.errorReporter = errorReporter;
    this.processInfo = com.facebook.common.process.ProcessInfo.current();
  }

  public OxpLogImpl(String tag) {
    this(tag, null);
  }

  @Override
  public void setLogLevel(int level) {
    logLevel = level;
  }

  @Override
  public int getLogLevel() {
    return logLevel;
  }

  @Override
  public boolean isLoggable(int logLevel) {
    // Threshold test: with level 4 set, isLoggable(3) is false and isLoggable(5) is true.
    return (this.logLevel <= logLevel);
  }

  @Override
  public void verbose(String tag, String message) {
    this.println(2, tag, message);
  }

  @Override
  public void verbose(String tag, String message, Throwable tr) {
    this.println(2, tag, message + "\n" + stackTraceToString(tr));
  }

  @Override
  public void debug(String tag, String message) {
    this.println(3, tag, message);
  }

  @Override
  public void debug(String tag, String message, Throwable tr) {
    this.println(3, tag, message + "\n" + stackTraceToString(tr));
  }

  @Override
  public void info(String tag, String message) {
    this.println(4, tag, message);
  }

  @Override
  public void info(String tag, String message, Throwable tr) {
    this.println(4, tag, message + "\n" + stackTraceToString(tr));
  }

  @Override
  public void warn(String tag, String message) {
    this.println(5, tag, message);
  }

  @Override
  public void warn(String tag, String message, Throwable tr) {
    this.println(5, tag, message + "\n" + stackTraceToString(tr));
  }

  @Override
  public void error(String tag, String message) {
    this.println(6, tag, message);
  }

  @Override
  public void error(String tag, String message, Throwable tr) {
    this.println(6, tag, message + "\n" + stackTraceToString(tr));
  }

  @Override
  public void wtf(String tag, String message) {
    // Reports first, then logs at error priority 6 rather than the assert level 7.
    reportFailure(tag, message, null);
    this.println(6, tag, message);
  }

  @Override
  public void wtf(String tag, String message, Throwable tr) {
    reportFailure(tag, message, tr);
    this.println(6, tag, message + "\n" + stackTraceToString(tr));
  }

  @Override
  public void println(int priority, String tag, String message) {
    Log.println(priority, this.prefixTag(tag), message);
  }

  /**
   * Does nothing when the logger was built with the single-argument constructor. The
   * TerribleFailure cause carries the stack at the wtf call site, with tr, possibly null, as its
   * own cause.
   */
  private void reportFailure(String tag, String logMessage, @Nullable Throwable tr) {
    if (errorReporter != null) {
      errorReporter.report(
              ErrorReport
                  .builder(tag, logMessage)
                  .setCause(new TerribleFailure(tag + ": " + logMessage, tr))
                  .build());
    }
  }

  /**
   * Own tag "Oxp" and caller tag "Net" give "Oxp:Net" in the main process and "Oxp(:p):Net" in a
   * process named p. With no own tag the caller tag is used unchanged, and with no process info
   * the process part is dropped.
   */
  private String prefixTag(String tag) {
    String prefixedTag = tag;

    if (this.tag != null) {
      if (this.processInfo != null) {
        prefixedTag =
            this.processInfo.isMainProcess()
                ? this.tag + ":" + tag
                : this.tag + "(:" + this.processInfo.getProcessName() + "):" + tag;
      } else {
        prefixedTag = this.tag + ":" + tag;
      }
    }

    return prefixedTag;
  }

  /**
   * A null throwable yields an empty string, so the message still ends with a trailing newline.
   */
  public static String stackTraceToString(@Nullable Throwable throwable) {
    if (throwable == null) {
      return EMPTY_STRING;
    }
    return Log.getStackTraceString(throwable);
  }

  // Gives the error report for a wtf message a stack trace.
  private static class TerribleFailure extends Exception {
    TerribleFailure(String msg, @Nullable Throwable reason) {
      super(msg, reason);
    }
  }
}
