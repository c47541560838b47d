/*
 * Checks that the installer signature verifier passes only when the package that declares the
 * installer permission has the same signature as the "android" package. The test installs
 * "android", registers the permission as owned by the installer package, and then installs the
 * installer twice: once with a different signature and once with the matching one. After each
 * install it asks the injector for a verifier and calls verify().
 */
package com.facebook.oxygen.appmanager.installer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.sdk.constants.SdkConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Start;

/** The installer's permission counts only when its owner is signed like the platform. */
@RunWith(RobolectricTestRunner.class)
public class InstallerSignatureVerifierTest {
  /**
   * The same signature bytes go to "android" and to the installer that should pass. The test
   * depends only on the two being equal.
   */
  private static final Signature PLATFORM = new Signature("0a0b0c");

  @Test
  public void theInstallerPermissionMustBeDeclaredByAPlatformSignedPackage() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    install("android", PLATFORM);
    PermissionInfo permission = new PermissionInfo();
    permission.name = SdkConstants.INSTALLER_PERMISSION;
    permission.packageName = SdkConstants.INSTALLER_PACKAGE;
    shadowOf(app.getPackageManager()).addPermissionInfo(permission);

    // Installs the installer under a signature that differs from "android", so verify() must
    // return false.
    install(SdkConstants.INSTALLER_PACKAGE, new Signature("0d0e0f"));
    assertFalse(verifier(app).verify());

    install(SdkConstants.INSTALLER_PACKAGE, PLATFORM);
    assertTrue(verifier(app).verify());
  }

  private static InstallerSignatureVerifier verifier(Application app) {
    // The verifier is looked up after each install, so each check runs against the package state
    // at that point.
    return InjectorRegistry.getInstance(BindingKeys.INSTALLER_SIGNATURE_VERIFIER_ID, app);
  }

  private static void install(String packageName, Signature signature) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    // Each package carries a single signature, so the comparison is between exactly these two.
    info.signatures = new Signature[] {signature};
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
  }
}
