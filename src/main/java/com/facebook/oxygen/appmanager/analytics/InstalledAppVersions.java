/*
 * Reads the installed version name and code of four packages through PackageManager and returns
 * them as a VersionSnapshot with final fields. getInstance builds one shared object under a class
 * lock inside an injector scope. The constructor takes providers for the Context, the
 * PackageManager and the preload SDK checker, and getVersions resolves them on every call. A
 * package that is not installed does not make getVersions throw; it shows up as null or
 * "not_installed" fields instead.
 */
package com.facebook.oxygen.appmanager.analytics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.Provider;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.oxygen.appmanager.installer.tritium.preload.PreloadSdkChecker;
import com.facebook.oxygen.sdk.constants.SdkConstants;

/**
 * A helper class to get version information for apps related to AM.
 */
public class InstalledAppVersions {
  /**
   * Declared volatile so that a thread seeing a non-null value in the unlocked check below also
   * sees the fully built object.
   */
  private static volatile InstalledAppVersions instance;
  private final Provider<Context> contextProvider;
  private final Provider<PackageManager> packageManagerProvider;
  private final Provider<PreloadSdkChecker> installerProvider;
  private InjectionContext injectionContext;

  /**
   * Returns the shared instance, creating it on first use.
   */
  public static final InstalledAppVersions getInstance(InjectionContext injector, Object unused) {
    // Once the instance exists, this check skips the lock. Threads that pass it at the same time
    // are serialized on the class lock.
    if (instance == null) {
      synchronized (InstalledAppVersions.class) {
        // obtain receives the current instance along with the injector. If it returns null,
        // nothing is built here, and the method returns whatever instance already holds, which may
        // still be null.
        PooledInjectionContext scope = PooledInjectionContext.obtain(instance, injector);
        if (scope != null) {
          try {
            InjectionContext scopedInjector = injector.getScopedInjector();
            try {
              InjectorRegistry.enterScope(scopedInjector);
              instance = new InstalledAppVersions(scopedInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            // Both finally blocks run in reverse order of setup: ar.a() first, then scope.release().
            // They run even if the constructor throws.
            scope.release();
          }
        }
      }
    }
    return instance;
  }

  public InstalledAppVersions(InjectionContext injector) {
    // injectionContext is still null when the providers are requested
    this.contextProvider = InjectorRegistry.getProvider(com.facebook.bindings.BindingIds.BindingKeys.CONTEXT, injectionContext);
    this.packageManagerProvider = InjectorRegistry.getProvider(com.facebook.bindings.BindingIds.BindingKeys.PACKAGE_MANAGER, injectionContext);
    this.installerProvider = InjectorRegistry.getProvider(com.facebook.bindings.BindingIds.BindingKeys.PRELOAD_SDK_CHECKER, injectionContext);
    this.injectionContext = new InjectionContext(0, injector);
  }

  /**
   * Each call asks the PackageManager again for all four packages with flags 0. The result is
   * therefore a new snapshot that reflects installs and removals up to that moment, not a cached
   * one.
   */
  public VersionSnapshot getVersions() {
    PackageInfo am = null;
    PackageInfo in = null;
    PackageInfo tr = null;
    PackageInfo _do = null;

    try {
      // The package name comes from the Context, so this entry describes the running app itself.
      am = packageManagerProvider.get().getPackageInfo(contextProvider.get().getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      am = null;
    }

    try {
      in = packageManagerProvider.get().getPackageInfo(SdkConstants.INSTALLER_PACKAGE, 0);
    } catch (PackageManager.NameNotFoundException e) {
      in = null;
    }

    // The third package is queried only when isTritiumSdk() returns true. Otherwise tr stays null
    // and is reported as "not_installed", the same as an absent package.
    if (installerProvider.get().isTritiumSdk()) {
      try {
        tr = packageManagerProvider.get().getPackageInfo("com.LogiaGroup.LogiaDeck", 0);
      } catch (PackageManager.NameNotFoundException e) {
        tr = null;
      }
    } else {
      tr = null;
    }

    try {
      _do = packageManagerProvider.get().getPackageInfo(SdkConstants.DEVICE_OWNER_PACKAGE, 0);
    } catch (PackageManager.NameNotFoundException e) {
      _do = null;
    }

    // A missing am, in or tr package gets the name "not_installed", while a missing
    // DEVICE_OWNER_PACKAGE gets a null name, and every missing package gets a null code. The
    // ternaries have type Long, so the null branch stays null, and an int versionCode of 12
    // becomes 12L.
    VersionSnapshot snapshot = new VersionSnapshot(
        am != null ? am.versionName : "not_installed",
        am != null ? (long) am.versionCode : null,
        in != null ? in.versionName : "not_installed",
        in != null ? (long) in.versionCode : null,
        tr != null ? tr.versionName : "not_installed",
        tr != null ? (long) tr.versionCode : null,
        _do != null ? _do.versionName : null,
        _do != null ? (long) _do.versionCode : null);

    return snapshot;
  }

  /**
   * A value holder with public final fields. A null code means the package was not found or, for
   * tr, was not queried, so callers check each field before using it.
   */
  public static class VersionSnapshot {
    public final String amVersionName;
    public final Long amVersionCode;
    public final String inVersionName;
    public final Long inVersionCode;
    public final String trVersionName;
    public final Long trVersionCode;
    public final String doVersionName;
    public final Long doVersionCode;

    public VersionSnapshot(
        String amVersionName,
        Long amVersionCode,
        String inVersionName,
        Long inVersionCode,
        String trVersionName,
        Long trVersionCode,
        String doVersionName,
        Long doVersionCode) {
      this.amVersionName = amVersionName;
      this.amVersionCode = amVersionCode;
      this.inVersionName = inVersionName;
      this.inVersionCode = inVersionCode;
      this.trVersionName = trVersionName;
      this.trVersionCode = trVersionCode;
      this.doVersionName = doVersionName;
      this.doVersionCode = doVersionCode;
    }
  }
}
