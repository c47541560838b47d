package com.facebook.oxygen.sdk.status.internal;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.facebook.infer.annotation.Nullsafe;
import com.facebook.oxygen.sdk.status.PreloadSdkInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * What the SDK detectors read off a PackageInfo.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
class PackageInfoHelper {

  /** A system app is preloaded; an updated system app keeps the preload but runs an update. */
  static PreloadSdkInfo.PackageOrigin getPackageOrigin(PackageInfo packageInfo) {
    ApplicationInfo appInfo = packageInfo.applicationInfo;
    if (appInfo == null || (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
      return PreloadSdkInfo.PackageOrigin.DOWNLOADED;
    }
    return (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
        ? PreloadSdkInfo.PackageOrigin.UPDATED_PRELOAD
        : PreloadSdkInfo.PackageOrigin.PRELOADED;
  }

  /** The permissions the package asked for and was granted; needs GET_PERMISSIONS. */
  static Set<String> getPermissions(PackageInfo packageInfo) {
    Set<String> permissions = new HashSet<>();
    String[] requested = packageInfo.requestedPermissions;
    if (requested == null) {
      return permissions;
    }
    int[] flags = packageInfo.requestedPermissionsFlags;
    for (int i = 0; i < requested.length; i++) {
      if (flags == null || (flags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
        permissions.add(requested[i]);
      }
    }
    return permissions;
  }
}
