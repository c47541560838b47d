/*
 * On click, deletes the unrestricted.mode file in the app's restricted_mode directory, removes the
 * exit_by_user shared preference, and kills its own process.
 */
package com.facebook.oxygen.appmanager.devex.ui.restrictedmode;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

import java.io.File;

public class ResetRestrictedModePreference extends Preference {
  private Provider<SharedPreferences> prefs;

  public ResetRestrictedModePreference(Context context) {
    super(context);
    prefs = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, context);

    setTitle("Reset Restricted mode");
    setSummary("This will kill app. Once restarted it will be in restricted mode.");

    setPersistent(false);
  }

  @Override
  protected void onClick() {
    super.onClick();

    File dir = getContext().getDir("restricted_mode", 0);
    File file = new File(dir, "unrestricted.mode");
    file.delete();

    // commit writes synchronously, unlike apply, so the removal is on disk before the process is
    // killed on the next line.
    prefs.get().edit().remove("/oxygen/app_manager/restricted_mode/exit_by_user")
      .commit();
    android.os.Process.killProcess(android.os.Process.myPid());
  }
}
