/*
 * Reads the installer package into an InstallerInfo, or null when it is absent or has no
 * application info. The type depends on whether its signature matches the app manager's. The
 * privileges are the granted permissions that appear in a fixed map. getPrivileges is static and
 * also serves UpdateOnlyInstallerSource, so both sources turn permissions into privileges the same
 * way.
 */
package com.facebook.oxygen.sdk.status.internal;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.preloads.sdk.installer.contract.InstallerContract;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.oxygen.sdk.status.InstallerInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * The installer of the preload program. It counts as the program's own when it is signed like
 * the app manager.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class InstallerSource {
  private final PackageManager packageManager;

  public InstallerSource(PackageManager packageManager) {
    this.packageManager = packageManager;
  }

  /** Null when the installer is not on the device. */
  public InstallerInfo getInstallerInfo() {
    PackageInfo packageInfo;
    // GET_PERMISSIONS fills requestedPermissions, which getPermissions reads; without it every
    // installer would come out with no privileges.
    try {
      packageInfo =
          packageManager.getPackageInfo(SdkConstants.INSTALLER_PACKAGE, PackageManager.GET_PERMISSIONS);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
    ApplicationInfo appInfo = packageInfo.applicationInfo;
    // Enabled state and target SDK are read from the application info, so a package without one is
    // treated like a missing package.
    if (appInfo == null) {
      return null;
    }
    // Anything but SIGNATURE_MATCH gives the unknown-sign type, including the case where the app
    // manager is not installed.
    boolean sameSigner =
        packageManager.checkSignatures(SdkConstants.INSTALLER_PACKAGE, SdkConstants.APP_MANAGER_PACKAGE)
            == PackageManager.SIGNATURE_MATCH;
    // The API version comes from InstallerContract querying the package manager, not from the
    // package info.
    return new InstallerInfo(
        packageInfo.packageName,
        appInfo.enabled,
        PackageInfoHelper.getPackageOrigin(packageInfo),
        sameSigner
            ? InstallerInfo.InstallerType.FB_INSTALLER_NEW_SIGN
            : InstallerInfo.InstallerType.FB_INSTALLER_UNKNOWN_SIGN,
        packageInfo.versionCode,
        packageInfo.versionName,
        InstallerContract.getApiVersion(packageManager),
        appInfo.targetSdkVersion,
        getPrivileges(PackageInfoHelper.getPermissions(packageInfo)));
  }

  /**
   * Each of five permissions maps to one privilege and any other permission is ignored; for
   * example, granted INSTALL_PACKAGES and DELETE_PACKAGES give {INSTALL, DELETE}, and an empty set
   * gives an empty set.
   */
  static Set<InstallerInfo.InstallerPrivilege> getPrivileges(Set<String> permissions) {
    Set<InstallerInfo.InstallerPrivilege> privileges = new HashSet<>();
    if (permissions.contains("android.permission.INSTALL_PACKAGES")) {
      privileges.add(InstallerInfo.InstallerPrivilege.INSTALL);
    }
    if (permissions.contains("android.permission.DELETE_PACKAGES")) {
      privileges.add(InstallerInfo.InstallerPrivilege.DELETE);
    }
    if (permissions.contains("android.permission.CHANGE_COMPONENT_ENABLED_STATE")) {
      privileges.add(InstallerInfo.InstallerPrivilege.SET_COMPONENT_STATE);
    }
    if (permissions.contains("android.permission.REAL_GET_TASKS")) {
      privileges.add(InstallerInfo.InstallerPrivilege.GET_RUNNING_APPS);
    }
    if (permissions.contains("android.permission.UPDATE_PACKAGES_WITHOUT_USER_ACTION")) {
      privileges.add(InstallerInfo.InstallerPrivilege.INSTALL_PACKAGE_UPDATES);
    }
    return privileges;
  }
}
