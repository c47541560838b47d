/*
 * Checks what the injected SDK status collector reports about the preload installer package. Each
 * test builds a new service locator from the app root module and may register an installer in
 * Robolectric's package manager before asking the collector for its preload SDK info. The helper
 * always marks the installer as a system app and grants every permission it requests, so the tests
 * vary only whether it exists, whether it is enabled, and which permissions it holds. The
 * collector is looked up through the registry only after the package state is set.
 */
package com.facebook.oxygen.sdk.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Module;
import com.facebook.inject.ServiceLocator;
import com.facebook.inject.rootmodule.AppRootModule;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkStatusCollectorTest {
  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // The locator has to exist before any InjectorRegistry lookup below, because those lookups
    // resolve bindings against this application.
    ServiceLocator.create(app, ImmutableList.<Module>of(new AppRootModule()));
  }

  private void installInstaller(boolean enabled, String... permissions) {
    PackageInfo installer = new PackageInfo();
    installer.packageName = SdkConstants.INSTALLER_PACKAGE;
    installer.versionCode = 7;
    installer.applicationInfo = new ApplicationInfo();
    installer.applicationInfo.packageName = SdkConstants.INSTALLER_PACKAGE;
    installer.applicationInfo.enabled = enabled;
    // The system flag is what the first test expects to surface as origin PRELOADED.
    installer.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
    installer.requestedPermissions = permissions;
    // The flags array runs parallel to requestedPermissions and has the same length, with every
    // slot set to GRANTED; if no permissions are passed, both arrays are empty.
    installer.requestedPermissionsFlags = new int[permissions.length];
    Arrays.fill(installer.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
    shadowOf(app.getPackageManager()).installPackage(installer);
  }

  private SdkStatusCollector collector() {
    return InjectorRegistry.getInstance(BindingKeys.SDK_STATUS_COLLECTOR, app);
  }

  @Test
  public void preloadedInstallerThatMayInstallMakesAnOperationalSdk() {
    installInstaller(true, "android.permission.INSTALL_PACKAGES");

    PreloadSdkInfo sdk = collector().getPreloadSdk();

    assertEquals(PreloadSdkInfo.SdkType.FACEBOOK_PRELOAD_PROGRAM, sdk.sdkType);
    // The issue list is the failure message, so a failed assertion shows why the SDK was judged
    // not operational.
    assertTrue(sdk.issues.toString(), sdk.operational);
    assertEquals(PreloadSdkInfo.PackageOrigin.PRELOADED, sdk.installerInfo.origin);
    assertEquals(SdkConstants.APP_MANAGER_PACKAGE, sdk.appManagerInfo.packageName);
  }

  @Test
  public void missingOrDisabledInstallerIsReportedAsAnIssue() {
    // With no installer registered at all, NO_INSTALLER is expected to be the only issue.
    assertEquals(ImmutableList.of(PreloadSdkInfo.SdkIssue.NO_INSTALLER), collector().getPreloadSdk().issues);

    // This is the same system package and permission as the operational case except for being
    // disabled, so INSTALLER_DISABLED is expected to be the sole issue.
    installInstaller(false, "android.permission.INSTALL_PACKAGES");
    PreloadSdkInfo sdk = collector().getPreloadSdk();
    assertFalse(sdk.operational);
    assertEquals(ImmutableList.of(PreloadSdkInfo.SdkIssue.INSTALLER_DISABLED), sdk.issues);
  }
}
