/*
 * Debug preference, not stored, whose click throws an IllegalStateException that crashes the app.
 */
package com.facebook.oxygen.appmanager.devex.ui.preferences2;

import android.content.Context;
import android.preference.Preference;

public class HardErrorPreference extends Preference {
  public HardErrorPreference(final Context context) {
    super(context);
    setTitle("Hard error");
    setSummary("Generate exception that crashes an app.");
    setPersistent(false);
  }

  @Override
  protected void onClick() {
    super.onClick();
    // super.onClick runs first so the normal click handling completes before the throw.
    throw new IllegalStateException("PREFERENCE REQUESTED CRASH");
  }
}
