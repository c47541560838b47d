/*
 * Process-wide singleton that computes and caches hidden-API policy results. The self status comes
 * from the app context; the installer status comes from the installer package's ApplicationInfo.
 * Each result is computed on first request and then kept in a field. A failed installer lookup is
 * remembered in installerFound, so later calls return null without querying PackageManager again.
 */
package com.facebook.oxygen.appmanager.compat.privateapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.hiddenapi.HiddenApiChecker;
import com.facebook.oxygen.sdk.constants.SdkConstants;

/**
 * Reports the status of the current package, and the status of the installer package.
 */
public class PackageStatusProvider {
  /**
   * Volatile because getInstance reads it before taking the lock.
   */
  private static volatile PackageStatusProvider instance;

  private final Provider<Context> context;
  private final Provider<PackageManager> packageManager;
  private final Provider<HiddenApiChecker> statusFactory;

  private InjectionContext scope;

  private HiddenApiChecker.PolicyResult selfStatus;

  private HiddenApiChecker.PolicyResult installerStatus;

  // Null until an installer lookup has failed; then false, so the lookup is not retried.
  private Boolean installerFound;

  public static final PackageStatusProvider getInstance(
      final InjectionContext $injector,
      Object $assistedArg) {
    // Unlocked fast path; creation is guarded by the class monitor.
    if (instance == null) {
      synchronized (PackageStatusProvider.class) {
        PooledInjectionContext pooledInjectionContext = PooledInjectionContext.obtain(instance,
            $injector);
        // When obtain returns null, no instance is built and the current value is returned.
        if (pooledInjectionContext != null) {
          try {
            InjectionContext $scopedInjector = $injector.getScopedInjector();
            try {
              InjectorRegistry.enterScope($scopedInjector);
              instance = new PackageStatusProvider($scopedInjector);
            } finally {
              InjectorRegistry.exitScope();
            }
          } finally {
            pooledInjectionContext.release();
          }
        }
      }
    }
    return instance;
  }

  public PackageStatusProvider(InjectionContext $injector) {
    // Lazy providers, resolved on the first getSelfStatus or getInstallerStatus call.
    this.context = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, this.scope);
    this.packageManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, this.scope);
    this.statusFactory = InjectorRegistry.getLazy(BindingIds.BindingKeys.HIDDEN_API_CHECKER, this.scope);
    this.scope = new InjectionContext(0, $injector);
  }

  public HiddenApiChecker.PolicyResult getSelfStatus() {
    // Computed once and then cached; if the checker returns null, it is computed again on the next
    // call.
    if (selfStatus == null) {
      selfStatus = statusFactory.get().getPolicyResult(context.get());
    }

    return selfStatus;
  }

  /**
   * Return the status of the installer. If made an attempt already and failed, returns null
   * instead of retrying.
   */
  public HiddenApiChecker.PolicyResult getInstallerStatus() {
    // The lookup runs only when there is no cached result and no recorded failure. If the
    // installer is missing, the first call sets installerFound to false and returns null; the
    // second call skips the lookup and returns null.
    if (installerStatus == null && !Boolean.FALSE.equals(installerFound)) {
      PackageInfo installerPackage = null;
      try {
        installerPackage = packageManager.get().getPackageInfo(SdkConstants.INSTALLER_PACKAGE, 0);
      } catch (PackageManager.NameNotFoundException e) { // Leave "installerPackage" null.
      }

      // A missing package and a package without applicationInfo are both treated as not found.
      if (installerPackage == null || installerPackage.applicationInfo == null) {
        installerFound = false;
      } else {
        // If checkPolicy returns null, installerFound stays unset, so the next call looks the
        // installer up again.
        installerStatus = statusFactory.get().checkPolicy(installerPackage.applicationInfo);
      }
    }
    return installerStatus;
  }
}
