package com.facebook.oxygen.appmanager.version;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

/**
 * The version of this app, as the package manager reports it. Android keeps one version a
 * package, so the build fields carry the same name and code.
 */
public class AppVersionInfoProvider {

  public static class VersionInfo {
    public final String versionName;
    public final int versionCode;
    public final String buildName;
    public final int buildCode;

    VersionInfo(String versionName, int versionCode) {
      this.versionName = versionName;
      this.versionCode = versionCode;
      this.buildName = versionName;
      this.buildCode = versionCode;
    }
  }

  private final Provider<Context> context;
  private final Provider<PackageManager> packageManager;

  public static final AppVersionInfoProvider create(InjectionContext injector, Object unused) {
    return new AppVersionInfoProvider(injector);
  }

  AppVersionInfoProvider(InjectionContext injector) {
    context = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, injector);
    packageManager = InjectorRegistry.getProvider(BindingIds.BindingKeys.PACKAGE_MANAGER, injector);
  }

  /** Name "unknown" and code 0 when the package manager does not know this app. */
  public VersionInfo getVersionInfo() {
    try {
      PackageInfo info = packageManager.get().getPackageInfo(context.get().getPackageName(), 0);
      return new VersionInfo(info.versionName, info.versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      return new VersionInfo("unknown", 0);
    }
  }
}
