package com.facebook.oxygen.common.verification;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Checks who owns a permission: the package that declares it must be signed with one of the
 * expected signatures, so an app that declared the permission first cannot pose as the sender.
 */
public class PermissionVerifier {
  private final String permission;
  private final ImmutableSet<Signature> signatures;
  private final PackageManager packageManager;

  public PermissionVerifier(String permission, Set<Signature> signatures, PackageManager pm) {
    this.permission = permission;
    this.signatures = ImmutableSet.copyOf(signatures);
    this.packageManager = pm;
  }

  public boolean verify() {
    try {
      PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
      PackageInfo owner =
          packageManager.getPackageInfo(permissionInfo.packageName, PackageManager.GET_SIGNATURES);
      if (owner.signatures == null) {
        return false;
      }
      for (Signature signature : owner.signatures) {
        if (signatures.contains(signature)) {
          return true;
        }
      }
      return false;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
}
