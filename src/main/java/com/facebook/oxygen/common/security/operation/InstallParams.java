/*
 * Mutable holder for the package name and install mode of an installation.
 */
package com.facebook.oxygen.common.security.operation;

import com.facebook.infer.annotation.Nullsafe;

/** Bundle of parameters for performing an installation. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class InstallParams {

  public enum InstallMode {
    FULL_INSTALL,

    INHERIT_EXISTING
  };

  /**
   * Null until setPackageName is called.
   */
  private String packageName;
  /**
   * New instances default to FULL_INSTALL unless setInstallMode changes it.
   */
  private InstallMode installMode = InstallMode.FULL_INSTALL;

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public String getPackageName() {
    return packageName;
  }

  public InstallMode getInstallMode() {
    return installMode;
  }

  public void setInstallMode(InstallMode installMode) {
    this.installMode = installMode;
  }
}
