// Stand-in for the maker's analytics library (analytics2): what a report says about the app.
package com.facebook.report.api;

import javax.annotation.Nullable;

/** The reporting app's package, version and flavor. */
public class ReportInfo {

  public final String packageName;
  @Nullable public final String versionName;
  public final long versionCode;
  public final String flavor;

  public ReportInfo(
      String packageName, @Nullable String versionName, long versionCode, String flavor) {
    this.packageName = packageName;
    this.versionName = versionName;
    this.versionCode = versionCode;
    this.flavor = flavor;
  }
}
