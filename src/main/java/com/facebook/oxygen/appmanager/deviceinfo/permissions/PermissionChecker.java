/*
 * Decides whether the package named by SdkConstants.PACKAGE_NAME passes an access check, using two
 * permission names and the platform PackageManager. hasAccess succeeds if either name passes. A
 * name passes when it is missing from the permissions the package lists in its own PackageInfo,
 * yet getPermissionInfo reports that package as the permission's owner. The PackageManager comes
 * from an injected provider. The access permission name is picked once in the constructor, so both
 * permission names stay fixed for the object's lifetime.
 */
package com.facebook.oxygen.appmanager.deviceinfo.permissions;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.build.SignatureState;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.google.common.base.Objects;

public class PermissionChecker {
  private final String packageName;
  private final String publicPermission;
  private final String accessPermission;
  private final Provider<PackageManager> packageManagerProvider;
  private InjectionContext injectionContext;

  /**
   * Builds a checker inside the given injection scope. The finally block exits the scope even when
   * construction throws, and the second argument is ignored.
   */
  public static final PermissionChecker create(InjectionContext injectionScope, Object unused) {
    try {
      InjectorRegistry.enterScope(injectionScope);
      return new PermissionChecker(injectionScope);
    } finally {
      InjectorRegistry.exitScope();
    }
  }

  public PermissionChecker(InjectionContext injectionScope) {
    packageName = SdkConstants.PACKAGE_NAME;
    publicPermission = SdkConstants.PUBLIC_PERMISSION;
    // Picked once at construction: the debug name is used only while SignatureState.isEnabled()
    // returns true.
    accessPermission =
        SignatureState.isEnabled()
            ? "com.facebook.receiver.permission.debug.ACCESS"
            : "com.facebook.receiver.permission.ACCESS";
    // The provider is created before the injection context is assigned.
    packageManagerProvider =
        InjectorRegistry.getProvider(BindingKeys.PACKAGE_MANAGER, injectionContext);
    injectionContext = new InjectionContext(0, injectionScope);
  }

  public boolean hasAccess() {
    // Short-circuits, so the access permission is queried only when the public one fails. Each
    // name costs one lookup if the package declares it and two otherwise, giving one to four
    // PackageManager calls per call.
    return hasPublicAccess() || hasAccessPermission();
  }

  private boolean hasPublicAccess() {
    return !declaresPermission(publicPermission) && isPermissionOwnedByPackage(publicPermission);
  }

  private boolean hasAccessPermission() {
    return !declaresPermission(accessPermission) && isPermissionOwnedByPackage(accessPermission);
  }

  /**
   * Any lookup failure counts as not declared. An unknown package and a package with a null
   * permissions array both return false, which lets the caller go on to the ownership check.
   */
  private boolean declaresPermission(String permission) {
    final PackageInfo packageInfo;
    try {
      packageInfo = packageManagerProvider.get().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
    } catch (PackageManager.NameNotFoundException nameNotFoundException) {
      return false;
    }
    if (packageInfo.permissions == null) {
      return false;
    }
    for (PermissionInfo info : packageInfo.permissions) {
      // Objects.equal is null-safe, so a PermissionInfo with a null name simply does not match.
      if (Objects.equal(permission, info.name)) {
        return true;
      }
    }
    return false;
  }

  private boolean isPermissionOwnedByPackage(String permission) {
    final PermissionInfo permissionInfo;
    try {
      // Flag 0 asks for no extra metadata; only the owning packageName field is read from the
      // result.
      permissionInfo = packageManagerProvider.get().getPermissionInfo(permission, 0);
    } catch (PackageManager.NameNotFoundException nameNotFoundException) {
      // An undefined permission counts as not owned, so the access check fails for that name.
      return false;
    }
    return packageName.equals(permissionInfo.packageName);
  }
}
