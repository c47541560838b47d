package com.facebook.oxygen.sdk.status.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.sdk.status.InstallerInfo;

import java.util.Set;

/**
 * This app as its own installer: it may update the apps it installed when it may install updates
 * without the user, but install nothing new.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class UpdateOnlyInstallerSource {
  private final Context context;
  private final PackageManager packageManager;

  public UpdateOnlyInstallerSource(Context context, PackageManager packageManager) {
    this.context = context;
    this.packageManager = packageManager;
  }

  /** Null unless this app holds the update permission. */
  public InstallerInfo getInstallerInfo() {
    PackageInfo packageInfo;
    try {
      packageInfo =
          packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
    Set<InstallerInfo.InstallerPrivilege> privileges =
        InstallerSource.getPrivileges(PackageInfoHelper.getPermissions(packageInfo));
    if (!privileges.contains(InstallerInfo.InstallerPrivilege.INSTALL_PACKAGE_UPDATES)
        || packageInfo.applicationInfo == null) {
      return null;
    }
    return new InstallerInfo(
        packageInfo.packageName,
        packageInfo.applicationInfo.enabled,
        PackageInfoHelper.getPackageOrigin(packageInfo),
        InstallerInfo.InstallerType.FB_INSTALLER_UPDATE_ONLY_SIGN,
        packageInfo.versionCode,
        packageInfo.versionName,
        0,
        packageInfo.applicationInfo.targetSdkVersion,
        privileges);
  }
}
