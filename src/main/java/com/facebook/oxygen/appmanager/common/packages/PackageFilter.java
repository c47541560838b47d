/*
 * Decides whether a package counts by asking the injected PackageEnumerator whether its name is a
 * preloaded stub; get resolves the enumerator from the injector and builds a new filter on each
 * call.
 */
package com.facebook.oxygen.appmanager.common.packages;

import android.content.pm.PackageInfo;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;

/** Accepts the preloaded stubs, as {@link PackageEnumerator} tells them apart. */
public class PackageFilter {
  private final PackageEnumerator packageEnumerator;

  public static PackageFilter get(InjectionContext injector) {
    return new PackageFilter(
        (PackageEnumerator) InjectorRegistry.getInstance(BindingKeys.PACKAGE_ENUMERATOR, injector));
  }

  PackageFilter(PackageEnumerator packageEnumerator) {
    this.packageEnumerator = packageEnumerator;
  }

  public boolean accepts(PackageInfo packageInfo) {
    // Only the package name is checked, so the other PackageInfo fields never change the result.
    return packageEnumerator.isPreloadedStub(packageInfo.packageName);
  }
}
