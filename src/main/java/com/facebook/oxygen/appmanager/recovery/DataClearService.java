/*
 * Runs ActivityManager.clearApplicationUserData on each handled intent and sends any failure to
 * both the debug log and the error reporter. A false result is reported as a plain error. Any
 * Throwable, including errors, is caught and reported with the intent in its message. onCreate
 * injects errorReporter and activityManager, which onHandleIntent then needs.
 */
package com.facebook.oxygen.appmanager.recovery;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.oxygen.appmanager.common.component.service.BaseIntentService;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.preloads.platform.common.util.text.StringUtils;

import javax.inject.Inject;

/** Clears app data */
public class DataClearService extends BaseIntentService {
  /**
   * Tag class for the DebugLogger entries written by both report helpers.
   */
  private static final Class<?> loggingClass = DataClearService.class;

  @Inject ErrorLogger errorReporter;
  @Inject ActivityManager activityManager;

  void setDependencies(ErrorLogger errorReporter, ActivityManager activityManager) {
    this.errorReporter = errorReporter;
    this.activityManager = activityManager;
  }

  public DataClearService() {
    // The class name becomes the name passed to the base service.
    super(DataClearService.class.getName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    injectInto(DataClearService.class, this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    try {
      // A false return means the clear did not go through. No exception is raised in that case, so
      // it is reported here.
      if (!activityManager.clearApplicationUserData()) {
        logAndReportMessage(
            "AppManager data clear failure",
            "Failed to clear data");
      }
    } catch (Throwable t) {
      // Catching Throwable keeps a failure in this handler from propagating out of onHandleIntent.
      // The intent is formatted into the report message.
      logAndReportException(
          "AppManager data clear failure",
          t,
          "Failed to process: %s",
          intent);
    }
  }

  private void logAndReportException(String type, Throwable t, String fmt, Object... args) {
    String message = StringUtils.format(fmt, args);
    DebugLogger.error(loggingClass, t, message);
    errorReporter.reportException(type, message, t);
  }

  private void logAndReportMessage(String type, String fmt) {
    String message = StringUtils.format(fmt, new Object[0]);
    DebugLogger.error(loggingClass, message);
    errorReporter.reportError(type, message);
  }

  private static <T extends Context> void injectInto(Class<T> clazz, T component) {
    // A Service is itself a Context, so the component also serves as the context for the locator
    // lookup.
    injectInto(clazz, component, component);
  }

  private static void injectInto(Class clazz, Object component, Context context) {
    InjectionContext injector = ServiceLocator.get(context);
    ((DataClearService)component).setDependencies(
        ErrorReportingModule.getErrorLogger(injector),
        SystemServiceModule.provideActivityManager(injector, null));
  }
}
