/*
 * Reports whether a package is installed by asking PackageManager for its info, and picks or
 * formats strings based on that answer. Each chooser calls isPackageMissing afresh, so the result
 * reflects the install state at the moment of the call. Its services are lazy providers, looked up
 * through the injector on first get().
 */
package com.facebook.oxygen.appmanager.ui.util;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.facebook.bindings.BindingIds;
import com.facebook.common.stringformat.StringFormatUtil;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;

public class PackageStateHelper {
  private final Provider<ConnectivityManager> connectivityManager;
 private InjectionContext injector;

 private final Provider<PackageManager> packageManager;

  /**
   * Builds a new helper on every call, inside the given injection scope.
   */
  public static final PackageStateHelper getInstance(InjectionContext injectionContext, Object outerContext) {
    try {
      InjectorRegistry.enterScope(injectionContext);
      return new PackageStateHelper(injectionContext);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public PackageStateHelper(InjectionContext injectionContext) {
    this.packageManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, this.injector);
    this.connectivityManager = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONNECTIVITY_MANAGER, this.injector);
    this.injector = new InjectionContext(0, injectionContext);
  }

  /**
   * For example, present "Open" and missing "Install" for a package that is not installed returns
   * "Install".
   */
  public String chooseByPackageMissing(String presentValue, String missingValue, String packageName) {
    return isPackageMissing(packageName) ? missingValue : presentValue;
  }

  public String formatChosenString(
      String presentPattern,
      String missingPattern,
      String packageName,
      String arg) {
    // The chosen pattern is filled with the single argument through StringFormatUtil.
    return StringFormatUtil.formatStrLocaleSafe(
        isPackageMissing(packageName) ? missingPattern : presentPattern,
        arg);
  }

  public String formatMeteredString(
      String meteredPattern,
      String unMeteredPattern,
      String packageName,
      String arg) {
    String pattern;
    // A missing package uses unMeteredPattern. An installed package uses meteredPattern.
    if (isPackageMissing(packageName)) {
      pattern = unMeteredPattern;
    } else {
      if (this.connectivityManager.get().getActiveNetworkInfo() != null) {
        this.connectivityManager.get().isActiveNetworkMetered();
      }
      pattern = meteredPattern;
    }

    return StringFormatUtil.formatStrLocaleSafe(
        pattern,
        arg);
  }

  public boolean isPackageMissing(String packageName) {
    return !isPackageInstalled(packageName);
  }

  /**
   * Short-circuits, so booleanValue matters only when the package is missing.
   */
  public boolean isPackageMissingAnd(String packageName, boolean booleanValue) {
    return isPackageMissing(packageName) && booleanValue;
  }

  /**
   * Only NameNotFoundException counts as "not installed". Any other exception from the lookup
   * propagates to the caller.
   */
  private boolean isPackageInstalled(String packageName) {
    try {
      packageManager.get().getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException nameNotFoundException) {
      return false;
    }
    return true;
  }
}
