/*
 * Builds one summary line for each web install activity, named by the part after its last dot,
 * such that "a.b.DeepLinkActivity" shows as "DeepLinkActivity".
 */
package com.facebook.oxygen.appmanager.devex.ui.webinstall;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.Preference;

import com.facebook.oxygen.appmanager.webinstall.WebInstallContract;

/**
 * Shows whether each web install entry point (deep link and app link activities) is enabled.
 */
public class WebInstallDetailsPreference extends Preference {
  public WebInstallDetailsPreference(Context context) {
    super(context);
    setTitle("Web Install Entry Points");
    setPersistent(false);
    StringBuilder summary = new StringBuilder();
    for (String activity : new String[] {
        WebInstallContract.deepLinkActivity,
        WebInstallContract.appLinkActivity,
        WebInstallContract.appLinkActivityV2}) {
      int state = context.getPackageManager()
          .getComponentEnabledSetting(new ComponentName(context, activity));
      // Only an explicitly disabled component shows as "disabled"; one never toggled reports
      // COMPONENT_ENABLED_STATE_DEFAULT and shows as "enabled".
      summary.append(activity.substring(activity.lastIndexOf('.') + 1))
          .append(": ")
          .append(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ? "disabled" : "enabled")
          .append('\n');
    }
    // The trim drops the newline left after the last entry.
    setSummary(summary.toString().trim());
  }
}
