/*
 * Drives a silent update of a preloaded stub to version 2 on a device prepared by TritiumDevice,
 * then checks how it ended. The install helper copies the test APK to a temp directory and serves
 * it from a LocalGraphServer whose URL goes into the "graph.endpoint" system property. It leaves
 * restricted mode, registers a version 1 stub and hands UpdateService an install_version request.
 * It then polls the update record from the same worker thread, driving the main looper and queued
 * jobs between reads, until the state is final. TritiumTokenQueueTest reuses install(false) for
 * the path without a token.
 */
package com.facebook.oxygen.appmanager.update.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.util.TriState;
import com.facebook.inject.InjectorRegistry;
import com.facebook.localgraph.LocalGraphServer;
import com.facebook.oxygen.appmanager.download.HostDownloadManager;
import com.facebook.oxygen.appmanager.installer.tritium.token.EligibilityToken;
import com.facebook.oxygen.appmanager.installer.tritium.token.EligibilityTokenStore;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UseInstallerApi;
import com.facebook.oxygen.common.downloadmanager.HostStatVfs;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.oxygen.common.util.digest.HashUtil;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Resources;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import start.Start;
import start.TritiumDevice;

/**
 * On a device whose installer is the operator's app (its stand-in), an update is staged and
 * installed through its provider and ends with the install callback that carries the update's nonce.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QueuedWorkScheduler.class, HostStatVfs.class, HostApkCertificates.class, HostDownloadManager.class})
public class TritiumInstallTest {
  @Test
  public void anUpdateIsInstalledThroughTheTritiumAppAndEndsWithItsCallback() throws Exception {
    // Passing true stores an eligibility token before the request is sent; the tokenless path is
    // checked elsewhere.
    UpdateInfo update = install(true);

    assertEquals(UpdateState.SUCCESS, update.getState());
    assertEquals(UseInstallerApi.TRITIUM, update.getSnapshot().getInstallerApi(null));
    // The nonce is the update id followed by an underscore and more text; for update 5 it must
    // start with "5_".
    assertTrue(update.getSnapshot().getTritiumNonce().startsWith(update.getUpdateId() + "_"));
    // versionCode 2 shows the package manager now holds the APK from the release in place of the
    // version 1 stub.
    assertEquals(2, RuntimeEnvironment.getApplication().getPackageManager()
        .getPackageInfo("com.facebook.lite", 0).versionCode);
    // The recorded installer must be the package named by InstallerProvider.PACKAGE, so the
    // install went through that app.
    assertEquals(com.LogiaGroup.LogiaDeck.InstallerProvider.PACKAGE, RuntimeEnvironment.getApplication()
        .getPackageManager().getInstallerPackageName("com.facebook.lite"));
  }

  @Test
  public void aCallbackBroadcastWithoutExtrasIsHandedToTheWorker() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Init is awaited before the work list is cleared, so the size check below counts only what
    // the receiver adds.
    Start.awaitInit(app);
    QueuedWorkScheduler.work.clear();

    // The intent carries only its action, with no extras at all.
    new TritiumCallbackReceiver().onReceive(app, new Intent("com.facebook.appmanager.UPDATE_CALLBACK"));

    assertEquals(1, QueuedWorkScheduler.work.size());
    // Running the queued work and idling the main looper must not throw, even though the intent
    // had no extras.
    QueuedWorkScheduler.runAll();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Installs version 2 through the Tritium app, with or without an eligibility token at first. */
  static UpdateInfo install(boolean withToken) throws Exception {
    // The file name is reused below as the download path segment and as the release's file name.
    File apk = new File(Files.createTempDirectory("apks").toFile(), "com.facebook.lite-2.apk");
    // The resource is looked up relative to InstallPathTest's package.
    byte[] bytes = Resources.toByteArray(Resources.getResource(InstallPathTest.class, "app-2.apk"));
    Files.write(apk.toPath(), bytes);
    // Port 0 lets the system pick a free port; the server is rooted at the temp directory that
    // holds the APK.
    LocalGraphServer server = new LocalGraphServer(apk.getParentFile(), 0).start();
    // Cleared in the finally block, so later tests do not inherit this endpoint.
    System.setProperty("graph.endpoint", server.getUrl());
    Application app = RuntimeEnvironment.getApplication();
    // Device setup runs before init is awaited, so it is already in place when the app finishes
    // starting.
    TritiumDevice.install();
    Start.awaitInit(app);
    ((RestrictedModeController) InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
    // app-2.apk targets 30, so the system adds a permission that it does not request.
    ((FeatureFlags) InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app))
        .setOverride("appmanager_remove_permission_request", TriState.YES);
    // Only with withToken is a token stored up front; otherwise the update must obtain one during
    // its flow.
    if (withToken) {
      ((EligibilityTokenStore) InjectorRegistry.getInstance(BindingKeys.ELIGIBILITY_TOKEN_STORE, app))
          .storeToken(new EligibilityToken(true, "token", Long.MAX_VALUE));
    }
    PackageInfo stub = new PackageInfo();
    stub.packageName = "com.facebook.lite";
    stub.versionCode = 1;
    stub.applicationInfo = new ApplicationInfo();
    stub.applicationInfo.metaData = new Bundle();
    stub.applicationInfo.metaData.putBoolean("preloaded-stub", true);
    // The first first-party signature is used, and its SHA-1 becomes the release's signature hash
    // below, so the release matches the installed stub.
    stub.signatures = new android.content.pm.Signature[] {SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next()};
    shadowOf(app.getPackageManager()).installPackage(stub);
    // The release points at version 2 with target 30, the served URL, the APK's SHA-256 and its
    // byte length, and one external signature taken from the file.
    ReleaseInfo release = new ReleaseInfo("App", "com.facebook.lite", 2, "2.0", 30,
        HashUtil.sha1Base64(stub.signatures[0].toByteArray()), null,
        ImmutableList.of(InstallPathTest.externalSignature(apk)), ImmutableSet.of(), server.getUrl() + "/apk/" + apk.getName(),
        HashUtil.sha256File(apk), (long) bytes.length, apk.getName(), "application/vnd.android.package-archive",
        ImmutableList.of(), true, null, 0L, null, null, false, ProtocolConstants.DownloadNetworks.ALL,
        ProtocolConstants.ClientAction.UPDATE_AUTO_APPROVAL, null, ImmutableSet.of(), 21, 0L, null,
        ImmutableMap.of(), ImmutableList.of());
    UpdateService service = Robolectric.setupService(UpdateService.class);
    UpdateInfoStore store = InjectorRegistry.getInstance(BindingKeys.UPDATE_INFO_STORE, app);
    try {
      // Every processWork call and store read runs on this one thread, off the main thread.
      ExecutorService worker = Executors.newSingleThreadExecutor();
      // get() blocks until processWork has returned for the request.
      worker.submit(() -> service.processWork(new Intent("install_version")
          .putExtra("flow", Flow.UPDATE.asInt()).putExtra("policy", Policy.SILENT.asInt())
          .putExtra("release_info", release))).get();
      // Reads the first record stored for the package; each poll fetches it again to see state
      // changes.
      Callable<UpdateInfo> latest = () -> store.findByName("com.facebook.lite").get(0);
      UpdateInfo update = worker.submit(latest).get();
      // At most 100 rounds of 50 ms sleep, so roughly five seconds plus work time; a state that is
      // still not final is returned as it is and fails the caller's asserts.
      for (int i = 0; i < 100 && !update.getState().isFinal(); i++) {
        // Idling the main looper and running queued jobs moves the flow forward between reads.
        shadowOf(Looper.getMainLooper()).idle();
        QueuedWorkScheduler.runAll();
        Thread.sleep(50);
        update = worker.submit(latest).get();
      }
      return update;
    } finally {
      // Runs even when the install fails, so the property is gone and the server's port is
      // released.
      System.clearProperty("graph.endpoint");
      server.stop();
    }
  }
}
