/*
 * Runs one release of the managed package end to end through the service contract. It writes an
 * APK fixture into a temp directory and serves it from a local graph server whose URL goes into
 * the graph.endpoint property. It then leaves restricted mode, turns the kill switch override off
 * and names the managed package. It also registers a fake installer package with matching signer
 * and its InstallerProvider. After update2 submits the release, the test pumps the main looper and
 * queued work until an attempt is recorded. It then checks that the flow is gone, the attempt
 * succeeded and version 2 is installed.
 */
package com.facebook.oxygen.appmanager.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.util.TriState;
import com.facebook.inject.InjectorRegistry;
import com.facebook.localgraph.LocalGraphServer;
import com.facebook.oxygen.appmanager.download.HostDownloadManager;
import com.facebook.oxygen.appmanager.firstparty.signatures.FirstPartySigners;
import com.facebook.oxygen.appmanager.phoenix.core.PhoenixServiceContract;
import com.facebook.oxygen.appmanager.phoenix.store.FlowStore;
import com.facebook.oxygen.appmanager.phoenix.store.ManagedPackageStore;
import com.facebook.oxygen.appmanager.phoenix.store.PreviousAttemptStore;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.update.core.HostApkCertificates;
import com.facebook.oxygen.appmanager.update.core.InstallPathTest;
import com.facebook.oxygen.common.downloadmanager.HostStatVfs;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.facebook.oxygen.common.util.digest.HashUtil;
import com.facebook.oxygen.installer.InstallerProvider;
import com.facebook.oxygen.preloads.sdk.installer.contract.provider.ProviderContract;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Resources;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import start.Start;

/**
 * A release of the managed package, signed with the family's certificate and described by the
 * server with its hex SHA-256, is downloaded, verified and installed by the family's installer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QueuedWorkScheduler.class, HostStatVfs.class, HostApkCertificates.class, HostDownloadManager.class})
public class PhoenixInstallTest {
  @Test
  public void aFamilyReleaseOfTheManagedPackageIsInstalledAndItsFlowCleared() throws Exception {
    // The file name carries the package and version code 2, which matches the release's version
    // code and the final assertion.
    File apk = new File(Files.createTempDirectory("apks").toFile(), "com.facebook.lite-2.apk");
    Files.write(apk.toPath(), Resources.toByteArray(Resources.getResource(InstallPathTest.class, "app-2.apk")));
    // Port 0 lets the system pick a free port, and getUrl reports the one actually bound.
    LocalGraphServer server = new LocalGraphServer(apk.getParentFile(), 0).start();
    // The endpoint is set before init, so the app's graph client talks to the local server.
    System.setProperty("graph.endpoint", server.getUrl());
    Application app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    ((RestrictedModeController) InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
    ((FeatureFlags) InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app))
        .setOverride("appmanager_phoenix_killswitch", TriState.NO);
    ((ManagedPackageStore) InjectorRegistry.getInstance(BindingKeys.MANAGED_PACKAGE_STORE, app))
        .setManagedPackageName("com.facebook.lite");
    // The family's installer, which shares the app's signer, answers installer API 6.
    PackageInfo installer = new PackageInfo();
    // The installer is identified by the SDK's installer package name.
    installer.packageName = SdkConstants.INSTALLER_PACKAGE;
    installer.applicationInfo = new ApplicationInfo();
    installer.applicationInfo.metaData = new Bundle();
    // The metadata advertises the same API version and features that the registered
    // InstallerProvider uses.
    installer.applicationInfo.metaData.putInt("installer_api_version", InstallerProvider.API_VERSION);
    installer.applicationInfo.metaData.putInt("installer_features", InstallerProvider.FEATURES);
    // INSTALL_PACKAGES is both requested and marked granted.
    installer.requestedPermissions = new String[] {"android.permission.INSTALL_PACKAGES"};
    installer.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
    // The first entry of the first-party signature set stands for the family's signer.
    installer.signatures = new android.content.pm.Signature[] {SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next()};
    shadowOf(app.getPackageManager()).installPackage(installer);
    // Giving the app's own package the same signatures makes the app and the installer share a
    // signer.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = installer.signatures;
    // The provider sits under the contract authority and belongs to the installer package, so
    // calls to that authority reach this InstallerProvider.
    ProviderInfo provider = new ProviderInfo();
    provider.authority = ProviderContract.AUTHORITY;
    provider.packageName = SdkConstants.INSTALLER_PACKAGE;
    Robolectric.buildContentProvider(InstallerProvider.class).create(provider);
    // The stores are fetched before the run so the result can be read from them afterwards.
    FlowStore flows = InjectorRegistry.getInstance(BindingKeys.FLOW_STORE, app);
    PreviousAttemptStore attempts = InjectorRegistry.getInstance(BindingKeys.PREVIOUS_ATTEMPT_STORE_ID, app);
    try {
      ((PhoenixServiceContract) InjectorRegistry.getInstance(BindingKeys.PHOENIX_SERVICE_CONTRACT, app))
          .update2(new ReleaseInfo("Lite", "com.facebook.lite", 2, "2", 30, FirstPartySigners.SIGNATURE, null,
              ImmutableList.of(InstallPathTest.externalSignature(apk)), ImmutableSet.of(), server.getUrl() + "/apk/" + apk.getName(),
              HashUtil.sha256File(apk), apk.length(), apk.getName(), "application/vnd.android.package-archive",
              ImmutableList.of(), true, null, 0L, null, null, false, ProtocolConstants.DownloadNetworks.ALL,
              ProtocolConstants.ClientAction.UPDATE_AUTO_APPROVAL, null, ImmutableSet.of(), 21, 0L, null,
              ImmutableMap.of(), ImmutableList.of()));
      // The loop runs at most 100 rounds of 50 ms, about five seconds. It stops as soon as an
      // attempt is recorded, and each round runs both the main looper and the queued work, since
      // the download and install pass between them.
      for (int i = 0; i < 100 && attempts.loadPreviousAttempt() == null; i++) {
        shadowOf(Looper.getMainLooper()).idle();
        QueuedWorkScheduler.runAll();
        Thread.sleep(50);
      }

      // On success the stored flow is cleared.
      assertFalse(flows.loadFlow().isPresent());
      assertTrue(attempts.loadPreviousAttempt().success);
      // The installed version is read back from the package manager.
      assertEquals(2, app.getPackageManager().getPackageInfo("com.facebook.lite", 0).versionCode);
    } finally {
      System.clearProperty("graph.endpoint");
      server.stop();
    }
  }
}
