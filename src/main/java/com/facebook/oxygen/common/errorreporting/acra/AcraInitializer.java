package com.facebook.oxygen.common.errorreporting.acra;

import android.app.Application;

import com.facebook.acra.ErrorReporter;

/**
 * Starts crash reporting from attachBaseContext, before the injector exists. A crash is reported
 * first and then passed on to the given handler.
 */
public class AcraInitializer {

  /**
   * The flavor (the app id) and the app name go into every report, so reports of the dev and prod
   * configs can be told apart.
   */
  public static void init(
      Application application,
      String flavor,
      String appName,
      Thread.UncaughtExceptionHandler uncaughtHandler) {
    // ErrorReporter.init keeps the current default handler as the one it passes crashes on to.
    Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
    ErrorReporter.putCustomData("app_flavor", flavor);
    ErrorReporter.putCustomData("app_name", appName);
    ErrorReporter.getInstance().init(application);
  }
}
