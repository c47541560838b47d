package com.facebook.oxygen.appmanager.devex.ui.crash;

import android.content.Context;
import android.preference.Preference;

/**
 * Shows which handler takes this process's uncaught exceptions, so a missing crash reporter shows.
 */
public class CrashStatusPreference extends Preference {
  public CrashStatusPreference(Context context) {
    super(context);
    setTitle("Crash Handler");
    setPersistent(false);
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    setSummary(handler == null ? "No crash handler installed" : handler.getClass().getName());
  }
}
