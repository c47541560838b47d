/*
 * Configures a PermissionVerifier for the installer with three inputs: the installer permission,
 * the signatures required by the platform signature provider, and the package manager. create
 * builds one from the injector's signature provider and package manager.
 */
package com.facebook.oxygen.appmanager.installer;

import android.content.pm.PackageManager;

import com.facebook.inject.InjectionContext;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.oxygen.common.verification.PermissionVerifier;
import com.facebook.oxygen.sdk.constants.SdkConstants;

/**
 * Verifies Installer signature.
 */
public class InstallerSignatureVerifier extends PermissionVerifier {

  public InstallerSignatureVerifier(PlatformSignatureProvider certificateProvider, PackageManager pkgManager) {
    super(
        SdkConstants.INSTALLER_PERMISSION,
        certificateProvider.getRequiredSignatures(),
        pkgManager);
  }
  public static final InstallerSignatureVerifier create(
      InjectionContext injector, Object ignored) {
    return new InstallerSignatureVerifier(PlatformSignatureProvider.getInstance(injector),
            SystemServiceModule.getPackageManager(injector));
  }
}
