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
  public void v(String tag, String msg) {
    log(Log.VERBOSE, tag, msg);
  }

  @Override
  public void v(String tag, String msg, Throwable tr) {
    // A null throwable adds an empty string, so the message then just ends in a newline.
    log(Log.VERBOSE, tag, msg + '\n' + stackTraceToString(tr));
  }

  @Override
  public void d(String tag, String msg) {
    log(Log.DEBUG, tag, msg);
  }

  @Override
  public void d(String tag, String msg, Throwable tr) {
    log(Log.DEBUG, tag, msg + '\n' + stackTraceToString(tr));
  }

  @Override
  public void i(String tag, String msg) {
    log(Log.INFO, tag, msg);
  }

  @Override
  public void i(String tag, String msg, Throwable tr) {
    log(Log.INFO, tag, msg + '\n' + stackTraceToString(tr));
  }

  @Override
  public void w(String tag, String msg) {
    log(Log.WARN, tag, msg);
  }

  @Override
  public void w(String tag, String msg, Throwable tr) {
    log(Log.WARN, tag, msg + '\n' + stackTraceToString(tr));
  }

  @Override
  public void e(String tag, String msg) {
    log(Log.ERROR, tag, msg);
  }

  @Override
  public void e(String tag, String msg, Throwable tr) {
    log(Log.ERROR, tag, msg + '\n' + stackTraceToString(tr));
  }

  @Override
  public void wtf(String tag, String msg) {
    // Reported before logging, so the report is sent even if the log write fails.
    reportFailure(tag, msg, null);
    log(Log.ERROR, tag, msg);
  }

  @Override
  public void wtf(String tag, String msg, Throwable tr) {
    reportFailure(tag, msg, tr);
    log(Log.ERROR, tag, msg + '\n' + stackTraceToString(tr));
  }

  @Override
  public void log(int logLevel, String tag, String msg) {
    // Does not consult logLevel; callers filter with isLoggable.
    Log.println(logLevel, prefixTag(tag), msg);
  }

  private void reportFailure(String tag, String msg, Throwable tr) {
    if (errorReporter != null) {
      // Wraps tr, which may be null, so the report always carries a stack trace from this point.
      Throwable cause = new TerribleFailure(tag + ": " + msg, tr);
      errorReporter.report(ErrorReport.newBuilder(tag, msg).setThrowable(cause).build());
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
