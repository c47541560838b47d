/*
 * Injection factories for two Boolean settings: whether this is a debug build, and whether the app
 * manager runs restricted. The restricted value combines the app token read through AppCredentials
 * with the debug-build check, so both depend on DebugFlags.
 */
package com.facebook.oxygen.appmanager.errorreporting;

import com.facebook.common.build.DebugFlags;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.dogfooder.AppCredentials;
import com.facebook.preloads.platform.common.secret.Secret;

public abstract class AppManagerFlags extends InjectionModule {

  public static final Boolean createDevelopmentBuildFlag(
      InjectionContext injectionContext, Object unused) {
    // Evaluated whenever the factory is called; nothing is cached here.
    return isDevelopmentBuild();
  }

  public static final Boolean createRestrictedFlag(
      InjectionContext injectionContext, Object unused) {
    // Reads the token from the given injection context, so the answer follows whatever token that
    // context holds.
    return isRestricted(AppCredentials.getAppToken(injectionContext));
  }

  static Boolean isDevelopmentBuild() {
    return DebugFlags.isDebugBuild();
  }

  static Boolean isRestricted(Secret token) {
    // A token counts as missing when it is null or empty, so an empty secret restricts a release
    // build just as a missing one does.
    boolean noDogfooderAppToken = Secret.isNullOrEmpty(token);

    boolean opt_noDogfooderSettings = !DebugFlags.isDebugBuild();

    // the appmanager is restricted when there is no dogfooder app token
    // and this isn't a debug build.
    return opt_noDogfooderSettings && noDogfooderAppToken;
  }
}
