/*
 * Holds an immutable snapshot of one installer package: its identity, signing type, uid,
 * certificate, versions and granted privileges. A validity flag gates all three capability checks.
 */
package com.facebook.oxygen.sdk.status;

import com.facebook.infer.annotation.Nullsafe;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@Nullsafe(Nullsafe.Mode.LOCAL)
public class InstallerInfo {
  public enum InstallerType {
    FB_INSTALLER_OLD_SIGN,
    FB_INSTALLER_NEW_SIGN,
    FB_INSTALLER_UPDATE_ONLY_SIGN,
    FB_INSTALLER_OEM_SIGN,
    FB_INSTALLER_UNKNOWN_SIGN,
    FB_DEVICE_OWNER,
    TRITIUM,
  }

  public enum InstallerPrivilege {
    INSTALL,
    DELETE,
    SET_COMPONENT_STATE,
    GET_RUNNING_APPS,
    INSTALL_PACKAGE_UPDATES,
  }

  public final String packageName;
  public final boolean valid;
  public final PreloadSdkInfo.PackageOrigin origin;
  public final InstallerType type;
  public final int uid;
  public final String certificate;
  public final int version;
  public final Set<InstallerPrivilege> privileges;
  public final int targetVersion;

  public InstallerInfo(
      String packageName,
      boolean valid,
      PreloadSdkInfo.PackageOrigin origin,
      InstallerType type,
      int uid,
      String certificate,
      int version,
      int targetVersion,
      Set<InstallerPrivilege> privileges) {
    this.packageName = packageName;
    this.valid = valid;
    this.origin = origin;
    this.type = type;
    this.uid = uid;
    this.certificate = certificate;
    this.version = version;
    this.targetVersion = targetVersion;
    // The privileges are copied into a new set and wrapped read-only, so later changes to the
    // caller's set don't reach this object. A null set throws NullPointerException here.
    this.privileges = Collections.unmodifiableSet(new HashSet<>(privileges));
  }

  /**
   * TRITIUM and FB_INSTALLER_UNKNOWN_SIGN always return false. The other five types pass when
   * valid and version >= minVersion: for example, version 12 checked against 12 is true, while 11
   * against 12 is false. A null type throws NullPointerException at the switch.
   */
  public boolean isAtLeastVersion(int minVersion) {
    switch (type) {
      case FB_INSTALLER_NEW_SIGN:
      case FB_INSTALLER_OLD_SIGN:
      case FB_INSTALLER_UPDATE_ONLY_SIGN:
      case FB_INSTALLER_OEM_SIGN:
      case FB_DEVICE_OWNER:
        return valid && version >= minVersion;
      default:
        return false;
    }
  }

  /**
   * An invalid installer can't install even if INSTALL is among its privileges.
   */
  public boolean canInstall() {
    return valid
        && privileges.contains(InstallerPrivilege.INSTALL);
  }

  public boolean canGetRunningApps() {
    return valid
        && privileges.contains(InstallerPrivilege.GET_RUNNING_APPS);
  }
}
