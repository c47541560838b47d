/*
 * Looks up one fixed installer package through the injected PackageManager and builds an
 * InstallerInfo only when every check passes. getInstallerInfo fetches the package, then requires
 * the carrier attribution metadata, an enabled and exported provider with a fixed authority, and
 * non-null application info. The first check that fails makes it return null. The helpers read the
 * same PackageInfo to fill in the origin, flags and privilege set of the result.
 */
package com.facebook.oxygen.sdk.status.internal;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.sdk.status.InstallerInfo;
import com.facebook.oxygen.sdk.status.PreloadSdkInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Retrieves information about a tritium installer present on the device.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class InstallerDetector {

  private final PackageManager packageManager;

  public InstallerDetector(PackageManager packageManager) {
    this.packageManager = packageManager;
  }

  /**
   * Collects static information about the tritium installer.
   *
   * @see InstallerInfo
   * @return InstallerInfo for the tritium installer present on the device, otherwise null if none
   */
  public InstallerInfo getInstallerInfo() {
    PackageInfo packageInfo;
    try {
      // The three flags request exactly what the later checks read: permissions for the privilege
      // set, metadata for the carrier attribution and providers for the provider check. Without
      // GET_PROVIDERS, providers stays null and hasInstallerProvider rejects the package.
      packageInfo =
          packageManager.getPackageInfo(
              "com.LogiaGroup.LogiaDeck",
              PackageManager.GET_PERMISSIONS
                  | PackageManager.GET_META_DATA
                  | PackageManager.GET_PROVIDERS);
    } catch (PackageManager.NameNotFoundException e) {
      // A missing package is the ordinary "no installer" outcome, not an error.
      return null;
    }

    if (!hasCarrierAttribution(packageInfo)) {
      return null;
    }

    if (!hasInstallerProvider(packageInfo)) {
      return null;
    }

    ApplicationInfo appInfo = packageInfo.applicationInfo;
    if (appInfo == null) {
      return null;
    }

    PreloadSdkInfo.PackageOrigin packageOrigin = PackageInfoHelper.getPackageOrigin(packageInfo);
    InstallerInfo.InstallerType type = InstallerInfo.InstallerType.TRITIUM;
    int flags = getInstallerFlags(packageInfo);
    Set<InstallerInfo.InstallerPrivilege> privileges = getInstallerPrivileges(packageInfo);
    return new InstallerInfo(
        packageInfo.packageName,
        appInfo.enabled,
        packageOrigin,
        type,
        packageInfo.versionCode,
        packageInfo.versionName,
        flags,
        appInfo.targetSdkVersion,
        privileges);
  }

  /**
   * Returns true only when the CarrierAttribution metadata entry equals the expected carrier
   * string. Missing application info, missing metadata or any other value gives false.
   */
  boolean hasCarrierAttribution(PackageInfo packageInfo) {
    ApplicationInfo appInfo = packageInfo.applicationInfo;
    if (appInfo == null) {
      return false;
    }
    Bundle appMetaData = appInfo.metaData;
    if (appMetaData == null) {
      return false;
    }
    String carrierAttribution = appMetaData.getString("CarrierAttribution");
    return "Verizon".equals(carrierAttribution);
  }

  /**
   * The first provider with the fixed authority decides the result alone: it must be both enabled
   * and exported. A later entry with the same authority is never looked at, and a null provider
   * array gives false.
   */
  boolean hasInstallerProvider(PackageInfo packageInfo) {
    ProviderInfo[] providers = packageInfo.providers;
    if (providers == null) {
      return false;
    }
    for (ProviderInfo provider : packageInfo.providers) {
      if ("com.digitalturbine.ignite.installer".equals(provider.authority)) {
        return provider.enabled && provider.exported;
      }
    }
    return false;
  }

  /**
   * Only the install-packages permission is mapped, so any other permission list yields an empty
   * set rather than null.
   */
  Set<InstallerInfo.InstallerPrivilege> getInstallerPrivileges(PackageInfo packageInfo) {
    Set<InstallerInfo.InstallerPrivilege> privileges = new HashSet<>();
    if (PackageInfoHelper.getPermissions(packageInfo).contains("android.permission.INSTALL_PACKAGES")) {
      privileges.add(InstallerInfo.InstallerPrivilege.INSTALL);
    }
    return privileges;
  }

  int getInstallerFlags(PackageInfo packageInfo) {
    int flags = 0;
    return flags;
  }
}
