package com.facebook.oxygen.appmanager.devex.ui.crash;

import android.content.Context;
import android.preference.Preference;

/**
 * Crashes the app on tap, to try the crash handler and the crash reports.
 */
public class TriggerCrashPreference extends Preference {
  public TriggerCrashPreference(Context context) {
    super(context);
    setTitle("Trigger Crash");
    setSummary("Throws an uncaught exception on the main thread.");
    setPersistent(false);
  }

  @Override
  protected void onClick() {
    throw new RuntimeException("Crash triggered from developer settings");
  }
}
