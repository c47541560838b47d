/*
 * Configures the shared QeSyncBase for one sessionless experiment key, with no run condition of
 * its own.
 */
package com.facebook.oxygen.appmanager.configuration.restrictedmode.soft;

import android.content.Context;

import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.sync.QeSyncBase;

/**
 * Syncs the SoftRM no managed apps QE.
 */
public class NoManagedAppsQeSync extends QeSyncBase {

  public static final NoManagedAppsQeSync create(
      InjectionContext injector, Object unused) {
    // Takes the Android Context from the injector scope; the second argument is ignored.
    return new NoManagedAppsQeSync(ContextProviders.getContextFromScope(injector));
  }

  public NoManagedAppsQeSync(Context context) {
    super(context);
  }

  @Override
  protected String getKey() {
    // The same string that SoftRestrictedModePeriodicChecks passes as the only key in its
    // syncFlags filter.
    return "sessionless__appmanager_revert_to_restricted_mode_no_managed_apps";
  }

  @Override
  protected boolean shouldRun() {
    // Always true, so the base class is never told to skip this sync.
    return true;
  }
}
