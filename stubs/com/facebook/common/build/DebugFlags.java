// Stand-in for the maker's common build library: build flags.
package com.facebook.common.build;

import android.app.ActivityThread;
import android.app.Application;
import android.content.pm.ApplicationInfo;

/**
 * What kind of build is running. A debug build is one whose application is debuggable; an
 * internal build is a debug build too. Also names the family's packages used in dogfooding.
 */
public class DebugFlags {

  public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
  public static final String PRIMARY_SSO_PACKAGE = FACEBOOK_PACKAGE;
  public static final String SECONDARY_SSO_PACKAGE = "com.facebook.wakizashi";
  public static final String ALLOWED_PACKAGE = FACEBOOK_PACKAGE;
  public static final String EXAMPLE_FIRST_PARTY_APP = FACEBOOK_PACKAGE;

  public static boolean isDebugBuild() {
    Application app = ActivityThread.currentApplication();
    return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  public static boolean isInternalBuild() {
    return isDebugBuild();
  }

  /** @return the running app's package name, or null before the application exists */
  public static String getPackageName() {
    Application app = ActivityThread.currentApplication();
    return app == null ? null : app.getPackageName();
  }
}
