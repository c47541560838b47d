/*
 * Feeds two inputs into the inherited DeviceInfoVisibilityGate logic: a one-element candidate
 * package list and a fixed feature-flag name. create2 pulls the activity context, PackageManager
 * and FeatureFlags from the injection context and passes them to the constructor. The constructor
 * forwards all three to the parent and keeps the context for building the package name.
 */
package com.facebook.oxygen.appmanager.devex.ui.about;

import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.appmanager.deviceinfo.DeviceInfoVisibilityGate;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.preloads.platform.support.gatekeeper.GatekeeperStore2;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class InternalPrefsVisibilityGate extends DeviceInfoVisibilityGate {

  private final Context context;

  public static final InternalPrefsVisibilityGate create2(
      InjectionContext $injectionContext, Object $caller) {
    Context context = ContextProviders.getActivityContext($injectionContext);
    PackageManager packageManager = SystemServiceModule.getPackageManager($injectionContext);
    FeatureFlags featureFlags = GatekeeperStore2.getInstance($injectionContext);
    return new InternalPrefsVisibilityGate(context, packageManager, featureFlags);
  }

  public InternalPrefsVisibilityGate(
      Context context, PackageManager packageManager, FeatureFlags featureFlags) {
    super(context, packageManager, featureFlags);
    this.context = context;
  }

  /**
   * For a context whose package is com.example.app, the only candidate is
   * com.example.app.redirect.
   */
  @Override
  protected List<String> getCandidatePackages() {
    return ImmutableList.of(context.getPackageName() + ".redirect");
  }

  /**
   * Fixed flag name, returned for the parent class to look up.
   */
  @Override
  protected String getFlagName() {
    return "appmanager_internal_prefs_enabled";
  }
}
