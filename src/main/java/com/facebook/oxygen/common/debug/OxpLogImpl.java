package com.facebook.oxygen.common.debug;

import android.util.Log;

import com.facebook.common.logging.LoggingDelegate;
import com.facebook.common.process.ProcessInfo;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReport;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The actual logging implementation.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class OxpLogImpl implements LoggingDelegate {

  /** Error reporter to be used to log soft errors. */
  private final ErrorLogger errorReporter;

  /**
   * May be null, in which case prefixTag leaves caller tags unchanged.
   */
  private final String tag;
  private final ProcessInfo processInfo;
  /**
   * Starts at 0, which is below every android.util.Log level, so everything counts as loggable
   * until a minimum is set.
   */
  private int logLevel;

  protected OxpLogImpl(String tag, ErrorLogger errorReporter) {
    this.tag = tag;
    this.errorReporter = errorReporter;
    this.processInfo = ProcessInfo.current();
  }

  public OxpLogImpl(String tag) {
    // With no error reporter, wtf only writes to logcat.
    this(tag, null);
  }

  @Override
  public void setMinimumLoggingLevel(int logLevel) {
    this.logLevel = logLevel;
  }

  @Override
  public int getMinimumLoggingLevel() {
    return logLevel;
  }

  @Override
  public boolean isLoggable(int level) {
    // A level passes when it is at or above the minimum; for example, WARN passes when the minimum
    // is DEBUG.
    return logLevel <= level;
  }

  @Override
  public void v(String msg1, String msg2) {
    log(Log.VERBOSE, msg1, msg2);
  }

  @Override
  public void v(String msg1, String msg2, Throwable tr) {
    // A null throwable adds an empty string, so the message then just ends in a newline.
    log(Log.VERBOSE, msg1, msg2 + '\n' + stackTraceToString(tr));
  }

  @Override
  public void d(String msg1, String msg2) {
    log(Log.DEBUG, msg1, msg2);
  }

  @Override
  public void d(String msg1, String msg2, Throwable tr) {
    log(Log.DEBUG, msg1, msg2 + '\n' + stackTraceToString(tr));
  }

  @Override
  public void i(String msg1, String msg2) {
    log(Log.INFO, msg1, msg2);
  }

  @Override
  public void i(String msg1, String msg2, Throwable tr) {
    log(Log.INFO, msg1, msg2 + '\n' + stackTraceToString(tr));
  }

  @Override
  public void w(String msg1, String msg2) {
    log(Log.WARN, msg1, msg2);
  }

  @Override
  public void w(String msg1, String msg2, Throwable tr) {
    log(Log.WARN, msg1, msg2 + '\n' + stackTraceToString(tr));
  }

  @Override
  public void e(String msg1, String msg2) {
    log(Log.ERROR, msg1, msg2);
  }

  @Override
  public void e(String msg1, String msg2, Throwable tr) {
    log(Log.ERROR, msg1, msg2 + '\n' + stackTraceToString(tr));
  }

  @Override
  public void wtf(String msg1, String msg2) {
    // Reported before logging, so the report is sent even if the log write fails.
    reportFailure(msg1, msg2, null);
    log(Log.ERROR, msg1, msg2);
  }

  @Override
  public void wtf(String msg1, String msg2, Throwable tr) {
    reportFailure(msg1, msg2, tr);
    log(Log.ERROR, msg1, msg2 + '\n' + stackTraceToString(tr));
  }

  @Override
  public void log(int logLevel, String msg1, String msg2) {
    // Does not consult logLevel; callers filter with isLoggable.
    Log.println(logLevel, prefixTag(msg1), msg2);
  }

  private void reportFailure(String msg1, String msg2, Throwable tr) {
    if (errorReporter != null) {
      // Wraps tr, which may be null, so the report always carries a stack trace from this point.
      Throwable cause = new TerribleFailure(msg1 + ": " + msg2, tr);
      errorReporter.report(ErrorReport.newBuilder(msg1, msg2).setThrowable(cause).build());
    }
  }

  /**
   * Prefixes the log tag with the 'tag' of this class if it is non-null. The process name is added
   * as well if the process info is known and the process is not the main one.
   *
   * @return the tag
   */
  private String prefixTag(String tag) {
    if (this.tag != null) {
      if (processInfo != null) {
        if (processInfo.isMainProcess()) {
          // This is the main process so we're not qualifying.
          return this.tag + ":" + tag;
        }
        // For example, tag "Oxp", private name "bg" and caller tag "Net" give "Oxp(:bg):Net".
        return this.tag + "(:" + processInfo.getPrivateName() + "):" + tag;
      }
      return this.tag + ":" + tag;
    }
    return tag;
  }

  /**
   * Insert the exception's stack trace into a string
   *
   * @return the stack trace, or an empty string for a null throwable
   */
  public static String stackTraceToString(Throwable throwable) {
    if (throwable == null) {
      return "";
    }
    StringWriter sw = new StringWriter();
    throwable.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  /** A proxy for a reported failure */
  private static class TerribleFailure extends Exception {
    TerribleFailure(String title, Throwable cause) {
      super(title, cause);
    }
  }
}
