package com.facebook.oxygen.sdk.status.internal;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.sdk.status.AppManagerInfo;
import com.facebook.oxygen.sdk.status.InstallerInfo;
import com.facebook.oxygen.sdk.status.PreloadSdkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the preload SDKs from the app manager and the installers found: one SDK per installer,
 * with the issues that keep it from working.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class PreloadSdkSource {
  static final int ALGORITHM_VERSION = 1;

  private final PackageManager packageManager;

  public PreloadSdkSource(PackageManager packageManager) {
    this.packageManager = packageManager;
  }

  /** One entry per installer, in the installers' order; a single NONE entry without installers. */
  public List<PreloadSdkInfo> listPreloadSdks(AppManagerInfo appManager, List<InstallerInfo> installers) {
    List<PreloadSdkInfo> sdks = new ArrayList<>();
    for (InstallerInfo installer : installers) {
      sdks.add(create(typeOf(installer), appManager, installer, Collections.<PreloadSdkInfo>emptyList()));
    }
    if (sdks.isEmpty()) {
      sdks.add(create(PreloadSdkInfo.SdkType.NONE, appManager, null, Collections.<PreloadSdkInfo>emptyList()));
    }
    return sdks;
  }

  /** The first operational SDK, else the first one; the others become its alternatives. */
  public PreloadSdkInfo getPreloadSdk(AppManagerInfo appManager, List<InstallerInfo> installers) {
    List<PreloadSdkInfo> sdks = listPreloadSdks(appManager, installers);
    PreloadSdkInfo chosen = sdks.get(0);
    for (PreloadSdkInfo sdk : sdks) {
      if (sdk.operational) {
        chosen = sdk;
        break;
      }
    }
    List<PreloadSdkInfo> alternatives = new ArrayList<>(sdks);
    alternatives.remove(chosen);
    return create(chosen.sdkType, appManager, chosen.installerInfo, alternatives);
  }

  /** Only a package on the system image counts, and only while an SDK package is known. */
  public boolean isPreloadedPackage(PackageInfo sdkPackage, String packageName) {
    if (sdkPackage == null) {
      return false;
    }
    try {
      return (packageManager.getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  private PreloadSdkInfo create(
      PreloadSdkInfo.SdkType type,
      AppManagerInfo appManager,
      InstallerInfo installer,
      List<PreloadSdkInfo> alternatives) {
    List<PreloadSdkInfo.SdkIssue> issues = new ArrayList<>();
    if (appManager == null) {
      issues.add(PreloadSdkInfo.SdkIssue.NO_APP_MANAGER);
    } else if (!appManager.enabled) {
      issues.add(PreloadSdkInfo.SdkIssue.APP_MANAGER_DISABLED);
    }
    PackageInfo packageInfo = null;
    if (installer == null) {
      issues.add(PreloadSdkInfo.SdkIssue.NO_INSTALLER);
    } else {
      if (!installer.valid) {
        issues.add(PreloadSdkInfo.SdkIssue.INSTALLER_DISABLED);
      } else if (!installer.canInstall()) {
        issues.add(PreloadSdkInfo.SdkIssue.INSTALLER_CANNOT_INSTALL);
      }
      try {
        packageInfo = packageManager.getPackageInfo(installer.packageName, 0);
      } catch (PackageManager.NameNotFoundException e) {
        // Uninstalled since it was read; the SDK keeps no package.
      }
    }
    return new PreloadSdkInfo(type, ALGORITHM_VERSION, issues, appManager, installer, packageInfo, alternatives);
  }

  private static PreloadSdkInfo.SdkType typeOf(InstallerInfo installer) {
    switch (installer.type) {
      case TRITIUM:
        return PreloadSdkInfo.SdkType.TRITIUM;
      case FB_DEVICE_OWNER:
        return PreloadSdkInfo.SdkType.FACEBOOK_DEVICE_OWNER;
      default:
        return PreloadSdkInfo.SdkType.FACEBOOK_PRELOAD_PROGRAM;
    }
  }
}
