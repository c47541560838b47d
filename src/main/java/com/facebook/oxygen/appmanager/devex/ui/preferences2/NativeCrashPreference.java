/*
 * Debug preference, not stored, whose click triggers a native crash through the Breakpad wrapper.
 */
package com.facebook.oxygen.appmanager.devex.ui.preferences2;

import android.content.Context;
import android.preference.Preference;
import android.widget.Toast;

import com.facebook.oxygen.common.breakpad.PreloadsBreakpadWrapper;

public class NativeCrashPreference extends Preference {
  public NativeCrashPreference(final Context context) {
    super(context);
    setTitle("Native Crash");
    setSummary("Generate a native crash.");
    setPersistent(false);
  }

  @Override
  protected void onClick() {
    super.onClick();
    try {
      PreloadsBreakpadWrapper.crashProcess();
    } catch (UnsupportedOperationException e) {
      Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
    }
  }
}
