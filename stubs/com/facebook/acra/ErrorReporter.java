// Stand-in for the maker's crash reporting library (acra): the crash reporter.
package com.facebook.acra;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.acra.sender.ReportSender;
import com.facebook.acra.sender.ReportSenderException;
import com.facebook.common.process.ProcessInfo;
import com.facebook.debug.log.DebugLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Builds crash reports (app and device fields, stack trace, custom data, lazily supplied custom
 * data and the caller's extra fields) and hands each to the report sender. Once initialised it
 * also reports uncaught exceptions before passing them to the previous handler.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {

  private static final String TAG = "ErrorReporter";
  private static final ErrorReporter INSTANCE = new ErrorReporter();

  private final Map<String, String> customData = new ConcurrentHashMap<>();
  private final Map<String, CustomReportDataSupplier> lazyCustomData = new ConcurrentHashMap<>();
  private final Map<String, String> constantFields = new ConcurrentHashMap<>();
  @Nullable private volatile ReportSender reportSender;
  @Nullable private Thread.UncaughtExceptionHandler previousHandler;
  @Nullable private volatile String userId;

  public static ErrorReporter getInstance() {
    return INSTANCE;
  }

  public static void putCustomData(String key, @Nullable String value) {
    if (value == null) {
      INSTANCE.customData.remove(key);
    } else {
      INSTANCE.customData.put(key, value);
    }
  }

  /** Records the app's fields and catches uncaught exceptions from now on. */
  public synchronized void init(Context context) {
    constantFields.put("PACKAGE_NAME", context.getPackageName());
    try {
      PackageInfo info =
          context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      constantFields.put("APP_VERSION_CODE", Long.toString(info.getLongVersionCode()));
      if (info.versionName != null) {
        constantFields.put("APP_VERSION_NAME", info.versionName);
      }
    } catch (PackageManager.NameNotFoundException e) {
      // Reported without a version.
    }
    constantFields.put("PROCESS_NAME", ProcessInfo.current().getName());
    constantFields.put("ANDROID_VERSION", String.valueOf(Build.VERSION.RELEASE));
    constantFields.put("BRAND", String.valueOf(Build.BRAND));
    constantFields.put("PHONE_MODEL", String.valueOf(Build.MODEL));
    if (Thread.getDefaultUncaughtExceptionHandler() != this) {
      previousHandler = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(this);
    }
  }

  public void setReportSender(ReportSender reportSender) {
    this.reportSender = reportSender;
  }

  public void putLazyCustomData(String key, CustomReportDataSupplier supplier) {
    lazyCustomData.put(key, supplier);
  }

  public void setUserId(@Nullable String userId) {
    this.userId = userId;
  }

  /** Reports a caught exception with extra fields; the sender's failure is logged, not thrown. */
  public void handleException(Throwable throwable, @Nullable Map<String, String> extraData) {
    CrashReportData report = buildReport(throwable, extraData);
    ReportSender sender = reportSender;
    if (sender == null) {
      DebugLogger.warn(TAG, throwable, "No report sender; dropping report %s %s", report.get("REPORT_ID"),
          extraData == null ? "" : extraData);
      return;
    }
    try {
      sender.send(report);
    } catch (ReportSenderException e) {
      DebugLogger.error(TAG, e, "Failed to send report %s", report.get("REPORT_ID"));
    }
  }

  /** Reports the error, then lets the previous handler end the process. */
  public void reportErrorAndTerminate(Thread thread, Throwable throwable) {
    uncaughtException(thread, throwable);
  }

  @Override
  public void uncaughtException(Thread thread, Throwable throwable) {
    try {
      handleException(throwable, null);
    } finally {
      if (previousHandler != null) {
        previousHandler.uncaughtException(thread, throwable);
      }
    }
  }

  private CrashReportData buildReport(Throwable throwable, @Nullable Map<String, String> extra) {
    CrashReportData report = new CrashReportData();
    report.putAll(constantFields);
    report.put("REPORT_ID", UUID.randomUUID().toString());
    report.put("USER_CRASH_DATE", Long.toString(System.currentTimeMillis()));
    StringWriter stackTrace = new StringWriter();
    throwable.printStackTrace(new PrintWriter(stackTrace));
    report.put("STACK_TRACE", stackTrace.toString());
    Throwable cause = throwable;
    while (cause.getCause() != null && cause.getCause() != cause) {
      cause = cause.getCause();
    }
    report.put("EXCEPTION_CAUSE", cause.toString());
    if (userId != null) {
      report.put("UID", userId);
    }
    report.putAll(customData);
    for (Map.Entry<String, CustomReportDataSupplier> entry : lazyCustomData.entrySet()) {
      try {
        String value = entry.getValue().getCustomData(throwable);
        if (value != null) {
          report.put(entry.getKey(), value);
        }
      } catch (RuntimeException e) {
        DebugLogger.warn(TAG, e, "Custom data supplier %s failed", entry.getKey());
      }
    }
    if (extra != null) {
      report.putAll(extra);
    }
    return report;
  }
}
