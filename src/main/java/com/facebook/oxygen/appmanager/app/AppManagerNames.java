/*
 * Injection module that provides the app's internal name and display name. The provider methods
 * ignore their context and key and delegate to package-level getters. The internal name is
 * appmanager-dev on debug builds and appmanager otherwise; the display name is fixed.
 */
package com.facebook.oxygen.appmanager.app;

import com.facebook.common.build.DebugFlags;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectionModule;

public class AppManagerNames extends InjectionModule {

  public static final String provideAppName(InjectionContext ictx, Object key_do_not_use) {
    return getAppName();
  }

  public static final String provideAppDisplayName(InjectionContext ictx, Object key_do_not_use) {
    return getAppDisplayName();
  }

  static String getAppName() {
    if (DebugFlags.isDebugBuild()) {
      return "appmanager-dev";
    } else {
      return "appmanager";
    }
  }

  static String getAppDisplayName() {
    return "AppManager";
  }
}
