/*
 * Injection bindings for app-wide values. provideAppVersion reads the AppVersion once from the
 * package manager and caches it in a static field. provideAppType and getAppType hand out the
 * AppTypeProvider that the app registered through AppTypeProvider.setInstance; getAppType resolves
 * it through the registry under appTypeId.
 */
package com.facebook.preloads.platform.common.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.inject.InjectorRegistry;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.common.system.SystemServiceModule;

public class AppModule extends InjectionModule {
  public static final AppTypeProvider getAppType(final InjectionContext _implInjectionContext) {
    return (AppTypeProvider) InjectorRegistry.getInstance(AppModuleIds.appTypeId, _implInjectionContext, null);
  }

  public static final AppVersion provideAppVersion(
      final InjectionContext _rootInjectionContext,
      final Object unused) {
    // Once the volatile field is set, the unlocked read skips the lock. Inside the lock, a null
    // from obtain means nothing is built, and the field is returned as it stands, possibly still
    // null.
    if (appVersionInstance == null) {
      synchronized (lock) {
        final PooledInjectionContext _injectionContext = PooledInjectionContext.obtain(appVersionInstance, _rootInjectionContext);
        if (_injectionContext != null) {
          try {
            final InjectionContext _resolvedInjectionContext = _rootInjectionContext.getApplicationInjector();
            appVersionInstance = readAppVersion(
                ContextProviders.getActivityContext(_resolvedInjectionContext),
                SystemServiceModule.getPackageManager(_resolvedInjectionContext));
          } finally {
            // Released in finally, so the pooled context is returned even when reading the version
            // throws.
            _injectionContext.release();
          }
        }
      }
    }
    return appVersionInstance;
  }

  public static final AppTypeProvider provideAppType(
      final InjectionContext _rootInjectionContext,
      final Object unused) {
    return getAppTypeInstance();
  }

  private static volatile AppVersion appVersionInstance;
  private static final Object lock = new Object();

  /**
   * Fails fast with IllegalStateException when the app never called AppTypeProvider.setInstance,
   * instead of injecting null.
   */
  static AppTypeProvider getAppTypeInstance() {
    AppTypeProvider appType = AppTypeProvider.getInstance();
    if (appType == null) {
      throw new IllegalStateException("Application did not provide its own OxpAppType");
    }

    return appType;
  }

  /**
   * Reads the running package's own version code and name. NameNotFoundException is rethrown
   * unchecked, so the failure propagates out of provideAppVersion and the cached field stays null.
   */
  static AppVersion readAppVersion(Context context, PackageManager packageManager) {
    try {
      PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
      return new AppVersion(packageInfo.versionCode, packageInfo.versionName);
    } catch (PackageManager.NameNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  public static final class AppModuleIds {
    public static final int appVersionId = BindingIds.BindingKeys.APP_VERSION;
    /** The id for {@link AppTypeProvider}. */
    public static final int appTypeId = BindingIds.BindingKeys.appType;
  }
}
