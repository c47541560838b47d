/*
 * Handles uncaught exceptions and logs every crash first. Debug builds, and packages updated
 * within the last minute, fall through to the wrapped default handler. Any other release crash
 * kills the process directly. The recent-upgrade check reads the package's last update time and
 * falls back to the APK file's modification time.
 */
package com.facebook.oxygen.appmanager.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;

import com.facebook.common.build.DebugFlags;
import com.facebook.debug.log.DebugLogger;
import com.facebook.oxygen.common.packageguard.PackageManagerProvider;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class AppManagerCrashHandler implements Thread.UncaughtExceptionHandler {

  /**
   * One minute, i.e. 60,000 ms; a crash within this distance of the last update counts as a recent
   * upgrade.
   */
  static final long RECENT_UPGRADE_WINDOW_MS = TimeUnit.MINUTES.toMillis(1);

  private Context context;
  private Thread.UncaughtExceptionHandler defaultHandler;

  public AppManagerCrashHandler(
      Context context, Thread.UncaughtExceptionHandler defaultHandler) {
    this.context = context;
    this.defaultHandler = defaultHandler;
  }

  @Override
  public void uncaughtException(Thread thread, Throwable exception) {
    DebugLogger.error("CRASH", "AppManager crashed: " + exception.toString());

    if (DebugFlags.isDebugBuild()) {
      defaultHandler.uncaughtException(thread, exception);
    } else if (isRecentUpgrade()) {
      DebugLogger.error("CRASH", "Using default crash handler (recent upgrade detected).");
      defaultHandler.uncaughtException(thread, exception);
    } else {
      DebugLogger.error("CRASH", "Using built-in crash handler.");

      // Release crashes outside the upgrade window skip the default handler and end the process
      // without it.
      killApp();
    }
  }

  public void killApp() {
    Process.killProcess(Process.myPid());
    // Backs up killProcess with a JVM exit status of 10 if the process is still running.
    System.exit(10);
  }

  /** @return true if AppManager was just updated. */
  private boolean isRecentUpgrade() {
    try {
      PackageInfo info =
          PackageManagerProvider.getPackageManager(
                  context, "ExceptionHandler should not be injected and usage is for self-package")
              .getPackageInfo(context.getPackageName(), 0);
      // Math.abs makes the window symmetric, so an update time in the future also counts. For
      // example, now 100,000 and update 50,000 gives a distance of 50,000, which is under 60,000,
      // so the result is true.
      return Math.abs(currentTimeMillis() - info.lastUpdateTime) < RECENT_UPGRADE_WINDOW_MS;
    } catch (Throwable ps) {
      // in case PM is not accessible, use the APK file time as an alternative
      try {
        ApplicationInfo info = context.getApplicationInfo();
        File sourceApk = new File(info.sourceDir);
        // This fallback is reached on any Throwable from the package manager path. A file that
        // cannot be read reports lastModified 0, which is far outside the window.
        return Math.abs(currentTimeMillis() - sourceApk.lastModified()) < RECENT_UPGRADE_WINDOW_MS;
      } catch (Throwable application) {
        // neither source is accessible: assume no recent upgrade
        return false;
      }
    }
  }

  /**
   * Public and non-final, so a subclass can supply a different clock to isRecentUpgrade.
   */
  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }
}
