// Stand-in for the maker's analytics library (analytics2): builds the app's report info.
package com.facebook.analytics2.logger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.report.api.ReportInfo;

/** Reads the app's package and version for the batches it reports. */
public class ReportInfoFactory {

  public static ReportInfo create(Context context, String flavor) {
    String versionName = null;
    long versionCode = 0;
    try {
      PackageInfo info =
          context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      versionName = info.versionName;
      versionCode = info.getLongVersionCode();
    } catch (PackageManager.NameNotFoundException e) {
      // Reported without a version.
    }
    return new ReportInfo(context.getPackageName(), versionName, versionCode, flavor);
  }
}
