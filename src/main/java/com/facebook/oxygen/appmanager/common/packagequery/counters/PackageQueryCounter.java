/*
 * Listener that counts PackageManager queries per calling package. Each onPackageAccess call bumps
 * one counter whose path ends with the caller's package name. Any exception from resolving or
 * using the counters store is caught and logged, so it does not propagate out of onPackageAccess.
 */
package com.facebook.oxygen.appmanager.common.packagequery.counters;

import android.annotation.SuppressLint;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.packageguard.GuardedPackageManager.PackageAccessListener;
import com.facebook.preloads.platform.common.counters.CountersStore;
import com.facebook.preloads.platform.common.util.text.StringUtils;

/**
 * <p>
 * Increases the package query counters in response to {@link android.content.pm.PackageManager}
 * accesses observed by
 * {@link com.facebook.oxygen.common.packageguard.GuardedPackageManager}
 */

public class PackageQueryCounter implements PackageAccessListener {

  private final Provider<CountersStore> counterStore;
  private final Provider<ErrorLogger> errorReporter;

  private InjectionContext scope;

  /**
   * Returns the instance bound under reporterKey (the PACKAGE_QUERY_COUNTER binding) from the
   * registry.
   */
  public static final PackageQueryCounter getInstance(final InjectionContext $injector) {
    return (PackageQueryCounter) InjectorRegistry.getInstance(
        PackageQueryCounterModule.QueryCounterBindingIds.reporterKey, $injector, null);
  }

  /**
   * Builds a new counter on every call, with the given injector entered as the current scope
   * during construction; exitScope in finally keeps enter and exit paired if the constructor
   * throws.
   */
  public static final PackageQueryCounter getInstance(final InjectionContext $injector, Object $assistedArg) {
    try {
      InjectorRegistry.enterScope($injector);
      return new PackageQueryCounter($injector);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public PackageQueryCounter(final InjectionContext $injector) {
    // Both providers are lazy, so the store and the logger are resolved on first use inside
    // onPackageAccess.
    this.counterStore = InjectorRegistry.getLazy(BindingIds.BindingKeys.COUNTERS_STORE, this.scope);
    this.errorReporter = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, this.scope);
    this.scope = new InjectionContext(0, $injector);
  }

  @SuppressLint("CatchGeneralException")
  @Override
  public void onPackageAccess(final String callerPackageName) {
    try {
      // A caller "com.example.app" increments
      // "/oxppackagemanager/appmanager/queries/com.example.app". Because counterStore.get() sits
      // inside the try, resolution failures are caught too.
      counterStore.get().incrementCounter(
          StringUtils.format("/oxppackagemanager/appmanager/queries/%s",
              new Object[]{callerPackageName})
      );

    } catch (Exception t) {
      errorReporter.get().logError(
          "AppManagerOxpPackageManagerCounters",
          "PackageManager query counter bump failed",
          t
      );
    }
  }
}
