/*
 * A settings row whose tap starts CrashReportManagerActivity through the intent set on it; it
 * stores no value because persistence is off.
 */
package com.facebook.oxygen.appmanager.devex.ui.crash;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import com.facebook.oxygen.appmanager.crashmanager.CrashReportManagerActivity;

/**
 * Opens the crash report screen.
 */
public class CrashReportsPreference extends Preference {
  public CrashReportsPreference(Context context) {
    super(context);
    setTitle("Crash Reports");
    setSummary("View and send crash reports.");
    setPersistent(false);
    setIntent(new Intent(context, CrashReportManagerActivity.class));
  }
}
