/*
 * Finds a package's launcher entry activity through PackageManager. buildLauncherIntent makes a
 * MAIN/LAUNCHER query limited to one package. resolveLauncherIntent resolves that query and
 * returns an explicit intent for the matched component, or absent when nothing matches.
 * NotificationForwardingActivity uses it to open an app after an install.
 */
package com.facebook.oxygen.appmanager.ui.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.google.common.base.Optional;

public class LauncherIntentProvider {
 private InjectionContext injector;

 private final Provider<PackageManager> packageManager;

  /**
   * Returns a new provider on every call. The scope is entered only for the duration of
   * construction.
   */
  public static final LauncherIntentProvider getInstance(InjectionContext injectionContext, Object outerContext) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new LauncherIntentProvider(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public LauncherIntentProvider(InjectionContext injectionContext) {
    this.packageManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, this.injector);
    this.injector = new InjectionContext(0, injectionContext);
  }

  public Intent buildLauncherIntent(String packageName) {
    Intent intent = new Intent();
    intent.setPackage(packageName);
    intent.setAction("android.intent.action.MAIN");
    intent.addCategory("android.intent.category.LAUNCHER");
    return intent;
  }

  public Optional<Intent> resolveLauncherIntent(String packageName) {
    Intent intent = buildLauncherIntent(packageName);
    // resolveActivity returns null when no activity in the package matches the query.
    ResolveInfo activityInfo = packageManager.get().resolveActivity(
        intent,
        0);

    // Both the result and its activityInfo must be present. If either is null, the method returns
    // absent.
    if (activityInfo != null && activityInfo.activityInfo != null) {
      // Naming the class pins the exact component that was resolved. The action and category are
      // set again so the target receives a launcher-style start.
      Intent launchIntent = new Intent();
      launchIntent.setClassName(
          activityInfo.activityInfo.packageName,
          activityInfo.activityInfo.name);
      launchIntent.setAction("android.intent.action.MAIN");
      launchIntent.addCategory("android.intent.category.LAUNCHER");
      return Optional.of(launchIntent);
    } else {
      return Optional.absent();
    }
  }
}
