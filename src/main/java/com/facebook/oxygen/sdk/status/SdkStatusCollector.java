/*
 * Gathers the device's installer and preload state from the PackageManager through query helpers
 * built once in the constructor. Nothing is cached, so each public method reruns its queries. The
 * preload lookups first fetch app manager info from the old-signature source and the merged
 * installer list, then hand both to the preload source.
 */
package com.facebook.oxygen.sdk.status;

import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.sdk.status.internal.AppManagerSource;
import com.facebook.oxygen.sdk.status.internal.InstallerDetector;
import com.facebook.oxygen.sdk.status.internal.InstallerSource;
import com.facebook.oxygen.sdk.status.internal.OldSignInstallerSource;
import com.facebook.oxygen.sdk.status.internal.PreloadSdkSource;
import com.facebook.oxygen.sdk.status.internal.UpdateOnlyInstallerSource;

import java.util.ArrayList;
import java.util.List;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class SdkStatusCollector {

  private final InstallerSource sdkInstallerQuery;

  private final InstallerDetector deviceOwnerQuery;

  private final UpdateOnlyInstallerSource appManagerQuery;

  private final OldSignInstallerSource oldSignQuery;

  private final AppManagerSource installerQueryOne;

  private final PreloadSdkSource preloadSdkQuery;

  public SdkStatusCollector(Context context, PackageManager packageManager) {
    this.sdkInstallerQuery = new InstallerSource(packageManager);
    this.deviceOwnerQuery = new InstallerDetector(packageManager);
    this.appManagerQuery = new UpdateOnlyInstallerSource(context, packageManager);
    this.oldSignQuery = new OldSignInstallerSource(packageManager);
    this.installerQueryOne =
        new AppManagerSource(context, packageManager);
    this.preloadSdkQuery = new PreloadSdkSource(packageManager);
  }

  /**
   * Each call repeats both the app manager query and all three installer queries.
   */
  public List<PreloadSdkInfo> listPreloadSdks() {
    AppManagerInfo appManagerInfo = getAppManagerInfo();
    List<InstallerInfo> installerInfoList = listInstallers();
    return preloadSdkQuery.listPreloadSdks(appManagerInfo, installerInfoList);
  }

  public PreloadSdkInfo getPreloadSdk() {
    AppManagerInfo appManagerInfo = getAppManagerInfo();
    List<InstallerInfo> installerInfoList = listInstallers();
    return preloadSdkQuery.getPreloadSdk(appManagerInfo, installerInfoList);
  }

  /**
   * This comes from the old-signature installer source, not from the AppManagerSource field.
   */
  public AppManagerInfo getAppManagerInfo() {
    return oldSignQuery.getAppManagerInfo();
  }

  /**
   * Requires getPreloadSdk to return non-null; a null result throws NullPointerException when
   * packageInfo is read.
   */
  public boolean isPreloadedPackage(String packageName) {
    PreloadSdkInfo preloadSdk = getPreloadSdk();
    return preloadSdkQuery.isPreloadedPackage(preloadSdk.packageInfo, packageName);
  }

  /**
   * Missing app manager info counts as failing the version check and yields false.
   */
  public boolean checkAppManagerVersion(int oldestVersion) {
    AppManagerInfo appManagerInfo = getAppManagerInfo();
    if (appManagerInfo != null) {
      return appManagerInfo.hasMinimumVersion(oldestVersion);
    } else {
      return false;
    }
  }

  /**
   * The order is fixed: sdkInstallerQuery, then deviceOwnerQuery, then appManagerQuery. Null
   * answers are dropped, so the list holds zero to three entries and a position does not identify
   * its source.
   */
  public List<InstallerInfo> listInstallers() {
    List<InstallerInfo> installerInfoList = new ArrayList<>();

    InstallerInfo firstInstaller = getFirstInstaller();
    if (firstInstaller != null) {
      installerInfoList.add(firstInstaller);
    }
    InstallerInfo secondInstaller = getSecondInstaller();
    if (secondInstaller != null) {
      installerInfoList.add(secondInstaller);
    }
    InstallerInfo thirdInstaller = getThirdInstaller();
    if (thirdInstaller != null) {
      installerInfoList.add(thirdInstaller);
    }
    return installerInfoList;
  }

  public InstallerInfo getFirstInstaller() {
    return sdkInstallerQuery.getInstallerInfo();
  }

  public InstallerInfo getSecondInstaller() {
    return deviceOwnerQuery.getInstallerInfo();
  }

  public InstallerInfo getThirdInstaller() {
    return appManagerQuery.getInstallerInfo();
  }
}
