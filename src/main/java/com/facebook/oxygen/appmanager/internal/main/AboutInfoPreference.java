/*
 * A display-only preference row whose summary is this app's own version, read from the package
 * manager when the row is built.
 */
package com.facebook.oxygen.appmanager.internal.main;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.Preference;

/** Shows this app's version: versionName (versionCode). */
class AboutInfoPreference extends Preference {

  AboutInfoPreference(Context context) {
    super(context);
    setTitle("Version");
    setPersistent(false);
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      setSummary(info.versionName + " (" + info.versionCode + ")");
    } catch (PackageManager.NameNotFoundException e) {
      // Shown when the package manager cannot find this app's own package.
      setSummary("N/A");
    }
  }
}
