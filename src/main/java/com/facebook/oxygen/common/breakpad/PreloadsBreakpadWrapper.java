/*
 * Starts Breakpad crash reporting only for debug signature builds, and exposes a call that crashes
 * the current process through it. Starting is skipped with a warning if Breakpad is already
 * active.
 */
package com.facebook.oxygen.common.breakpad;

import android.content.Context;

import com.facebook.breakpad.BreakpadManager;
import com.facebook.debug.log.DebugLogger;
import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.appmanager.build.SignatureState;

/**
 * Use this wrapper for Breakpad integration.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class PreloadsBreakpadWrapper {
  public static void start(Context context) {
    // Any build whose signature state is not debug returns here, so Breakpad is never started
    // there.
    if (!SignatureState.isDebugMode()) {
      return;
    }

    if (BreakpadManager.isActive()) {
      DebugLogger.warn("PreloadsBreakpadWrapper", "Breakpad manager is already active");
    } else {
      DebugLogger.warn("PreloadsBreakpadWrapper", "Starting breakpad manager");

      BreakpadManager.start(context);

      // Enabled only right after a fresh start, never when Breakpad was already active.
      enableJavaStream();
    }
  }

  /**
   * Delegates straight to BreakpadManager and does not check whether start ran first.
   */
  public static void crashProcess() {
    BreakpadManager.crashThisProcess();
  }

  private static void enableJavaStream() {
    try {
      BreakpadManager.setJvmStreamEnabled(true);
      DebugLogger.warn("PreloadsBreakpadWrapper", "Enabling java stream");
    } catch (Throwable e) {
      DebugLogger.warn("PreloadsBreakpadWrapper", "Error enabling jvm stream", e);
    }
  }
}
