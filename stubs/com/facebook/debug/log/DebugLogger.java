// Stand-in for the maker's debug logging library: the static logger the code logs through.
package com.facebook.debug.log;

import android.util.Log;

import com.facebook.common.logging.LoggingDelegate;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Static front for logging. Messages are format strings (formatted only when there are args and
 * the level is loggable); a tag is a string or a class (its simple name). Lines go to the
 * {@link LoggingDelegate} set with {@link #setLoggerImpl}, by default straight to logcat.
 */
public class DebugLogger {

  private static LoggingDelegate sDelegate = new LogcatDelegate();

  public static void setLoggerImpl(LoggingDelegate delegate) {
    if (delegate == null) {
      throw new IllegalArgumentException("delegate must not be null");
    }
    sDelegate = delegate;
  }

  public static void setLogLevel(int level) {
    sDelegate.setMinimumLoggingLevel(level);
  }

  public static boolean isLoggable(int level) {
    return sDelegate.isLoggable(level);
  }

  public static void log(int level, String tag, String msg) {
    if (sDelegate.isLoggable(level)) {
      sDelegate.log(level, tag, msg);
    }
  }

  public static void verbose(Object tag, String msg, Object... args) {
    write(Log.VERBOSE, tag, null, msg, args);
  }

  public static void verbose(Object tag, Throwable tr, String msg, Object... args) {
    write(Log.VERBOSE, tag, tr, msg, args);
  }

  public static void verbose(Object tag, String msg, Throwable tr) {
    write(Log.VERBOSE, tag, tr, msg);
  }

  public static void debug(Object tag, String msg, Object... args) {
    write(Log.DEBUG, tag, null, msg, args);
  }

  public static void debug(Object tag, Throwable tr, String msg, Object... args) {
    write(Log.DEBUG, tag, tr, msg, args);
  }

  public static void debug(Object tag, String msg, Throwable tr) {
    write(Log.DEBUG, tag, tr, msg);
  }

  public static void info(Object tag, String msg, Object... args) {
    write(Log.INFO, tag, null, msg, args);
  }

  public static void info(Object tag, Throwable tr, String msg, Object... args) {
    write(Log.INFO, tag, tr, msg, args);
  }

  public static void info(Object tag, String msg, Throwable tr) {
    write(Log.INFO, tag, tr, msg);
  }

  public static void warn(Object tag, String msg, Object... args) {
    write(Log.WARN, tag, null, msg, args);
  }

  public static void warn(Object tag, Throwable tr, String msg, Object... args) {
    write(Log.WARN, tag, tr, msg, args);
  }

  public static void warn(Object tag, String msg, Throwable tr) {
    write(Log.WARN, tag, tr, msg);
  }

  public static void error(Object tag, String msg, Object... args) {
    write(Log.ERROR, tag, null, msg, args);
  }

  public static void error(Object tag, Throwable tr, String msg, Object... args) {
    write(Log.ERROR, tag, tr, msg, args);
  }

  public static void error(Object tag, String msg, Throwable tr) {
    write(Log.ERROR, tag, tr, msg);
  }

  private static void write(
      int level, Object tag, @Nullable Throwable tr, String msg, Object... args) {
    LoggingDelegate delegate = sDelegate;
    if (!delegate.isLoggable(level)) {
      return;
    }
    String tagName = tag instanceof Class ? ((Class<?>) tag).getSimpleName() : String.valueOf(tag);
    String text = args == null || args.length == 0 ? msg : String.format(Locale.US, msg, args);
    switch (level) {
      case Log.VERBOSE:
        if (tr == null) delegate.v(tagName, text); else delegate.v(tagName, text, tr);
        break;
      case Log.DEBUG:
        if (tr == null) delegate.d(tagName, text); else delegate.d(tagName, text, tr);
        break;
      case Log.INFO:
        if (tr == null) delegate.i(tagName, text); else delegate.i(tagName, text, tr);
        break;
      case Log.WARN:
        if (tr == null) delegate.w(tagName, text); else delegate.w(tagName, text, tr);
        break;
      default:
        if (tr == null) delegate.e(tagName, text); else delegate.e(tagName, text, tr);
        break;
    }
  }

  /** The default back end: writes to logcat at or above its minimum level. */
  private static class LogcatDelegate implements LoggingDelegate {
    private int minimumLevel = Log.VERBOSE;

    @Override
    public void setMinimumLoggingLevel(int level) {
      minimumLevel = level;
    }

    @Override
    public int getMinimumLoggingLevel() {
      return minimumLevel;
    }

    @Override
    public boolean isLoggable(int level) {
      return minimumLevel <= level;
    }

    @Override
    public void v(String tag, String msg) {
      Log.v(tag, msg);
    }

    @Override
    public void v(String tag, String msg, Throwable tr) {
      Log.v(tag, msg, tr);
    }

    @Override
    public void d(String tag, String msg) {
      Log.d(tag, msg);
    }

    @Override
    public void d(String tag, String msg, Throwable tr) {
      Log.d(tag, msg, tr);
    }

    @Override
    public void i(String tag, String msg) {
      Log.i(tag, msg);
    }

    @Override
    public void i(String tag, String msg, Throwable tr) {
      Log.i(tag, msg, tr);
    }

    @Override
    public void w(String tag, String msg) {
      Log.w(tag, msg);
    }

    @Override
    public void w(String tag, String msg, Throwable tr) {
      Log.w(tag, msg, tr);
    }

    @Override
    public void e(String tag, String msg) {
      Log.e(tag, msg);
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
      Log.e(tag, msg, tr);
    }

    @Override
    public void wtf(String tag, String msg) {
      Log.wtf(tag, msg);
    }

    @Override
    public void wtf(String tag, String msg, Throwable tr) {
      Log.wtf(tag, msg, tr);
    }

    @Override
    public void log(int priority, String tag, String msg) {
      Log.println(priority, tag, msg);
    }
  }
}
