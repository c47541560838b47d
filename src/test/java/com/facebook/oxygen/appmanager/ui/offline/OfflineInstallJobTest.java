/*
 * Robolectric tests for the job that works through install requests stored while the device was
 * offline. A local server, started once for the class, serves release data from a temporary folder
 * holding only version 7 of the main package. The graph.endpoint system property points the app at
 * that server. The first test stores two requests and checks that the released package's request
 * queues an install, which when run starts a tracked progress notification, and that the
 * unreleased one is dropped. The second test checks that a request for an already-installed newer
 * version is dropped and that the job reports itself finished.
 */
package com.facebook.oxygen.appmanager.ui.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.localgraph.LocalGraphServer;
import com.facebook.oxygen.appmanager.ui.notification.InstallNotificationService;
import com.facebook.oxygen.appmanager.ui.offline.jobs.InstallJob;
import com.facebook.oxygen.appmanager.ui.offline.jobs.InstallJobStorage;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.oxygen.common.signatures.SignatureSets;
import java.io.File;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import start.Start;

/** The job that resumes installs asked for while the device was offline, against the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWorkScheduler.class)
public class OfflineInstallJobTest {
  /**
   * The only package with files on the local server.
   */
  private static final String PACKAGE = "com.facebook.katana";
  /**
   * Has no files on the server, so no release is found for it.
   */
  private static final String NOT_RELEASED = "com.facebook.orca";
  /**
   * Shared by both tests; started before them and stopped after.
   */
  private static LocalGraphServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    // The APK file name carries the package and version 7. The .ext_signs file beside it is the
    // signature data served with it.
    File apks = Files.createTempDirectory("apks").toFile();
    Files.write(new File(apks, PACKAGE + "-7.apk").toPath(), "apk".getBytes());
    Files.write(new File(apks, PACKAGE + "-7.apk.ext_signs").toPath(), "c2lnbmF0dXJl".getBytes());
    // The URL is read back from the started server instead of being built here, and the app finds
    // it through graph.endpoint.
    server = new LocalGraphServer(apks, 0).start();
    System.setProperty("graph.endpoint", server.getUrl());
  }

  @AfterClass
  public static void stopServer() {
    // Cleared first so nothing after this class sees an endpoint for a stopped server.
    System.clearProperty("graph.endpoint");
    server.stop();
  }

  @Test
  public void storedInstallsStartWithATrackedNotificationOrAreDroppedWithoutARelease() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    ((RestrictedModeController) InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
    // The release query sends the device's features.
    FeatureInfo wifi = new FeatureInfo();
    wifi.name = "android.hardware.wifi";
    shadowOf(app.getPackageManager()).addSystemAvailableFeature(wifi);
    installStub(app, PACKAGE);
    installStub(app, NOT_RELEASED);
    // Storage is only touched through offMainThread. Both saved requests share the same flags and
    // count and differ only in package and flow id.
    InstallJobStorage storage = InjectorRegistry.getInstance(BindingKeys.offlineInstallJobStorage, app);
    QueuedWorkScheduler.offMainThread(() -> {
      storage.save(new InstallJob(PACKAGE, PACKAGE, "flow-1", true, 3));
      storage.save(new InstallJob(NOT_RELEASED, NOT_RELEASED, "flow-2", true, 3));
      return null;
    });

    OfflineInstallJobSchedulerService job = Robolectric.setupService(OfflineInstallJobSchedulerService.class);
    // By the JobService contract, true means the job keeps running asynchronously after onStartJob
    // returns.
    assertTrue(job.onStartJob(null));
    // Polls up to 200 rounds of 50 ms, idling the main looper, until an "install_version" item
    // appears in the shadowed work list. runAll then executes what was queued.
    for (int i = 0; i < 200 && !installQueued(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    QueuedWorkScheduler.runAll();
    Intent tracking = null;
    // getNextStartedService consumes an entry each call; the loop stops at the first started
    // service or after about 10 s. A null result fails on the next line.
    for (int i = 0; i < 200 && (tracking = shadowOf(app).getNextStartedService()) == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }

    assertEquals(InstallNotificationService.class.getName(), tracking.getComponent().getClassName());
    assertEquals("track_update", tracking.getAction());
    assertEquals(PACKAGE, tracking.getStringExtra("package_name"));
    // Both stored requests are gone: the released one was handed on and the unreleased one was
    // dropped.
    assertFalse(QueuedWorkScheduler.offMainThread(() -> storage.getAllJobs().isPresent()));
  }

  @Test
  public void aRunThatWorksThroughItsStoredInstallsTellsTheSchedulerItIsDone() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    // The package is already installed, so its stored install is dropped without a fetch.
    installStub(app, NOT_RELEASED);
    PackageInfo installed = app.getPackageManager().getPackageInfo(NOT_RELEASED, 0);
    installed.versionCode = 300;
    shadowOf(app.getPackageManager()).installPackage(installed);
    InstallJobStorage storage = InjectorRegistry.getInstance(BindingKeys.offlineInstallJobStorage, app);
    QueuedWorkScheduler.offMainThread(() -> {
      storage.save(new InstallJob(NOT_RELEASED, NOT_RELEASED, "flow-3", true, 3));
      return null;
    });

    OfflineInstallJobSchedulerService job = Robolectric.setupService(OfflineInstallJobSchedulerService.class);
    assertTrue(job.onStartJob(null));
    // Polls up to 200 rounds of 50 ms until storage is empty, then checks again in case the loop
    // ran out.
    for (int i = 0; i < 200 && QueuedWorkScheduler.offMainThread(() -> storage.getAllJobs().isPresent()); i++) {
      Thread.sleep(50);
    }
    assertFalse(QueuedWorkScheduler.offMainThread(() -> storage.getAllJobs().isPresent()));
    // getIsJobFinished turns true once the service reports the job finished; this is polled for up
    // to about 5 s.
    for (int i = 0; i < 100 && !shadowOf(job).getIsJobFinished(); i++) {
      Thread.sleep(50);
    }
    assertTrue(shadowOf(job).getIsJobFinished());
  }

  private static boolean installQueued() {
    // Locks the shared list while scanning it, since the job may queue work from another thread.
    synchronized (QueuedWorkScheduler.work) {
      return QueuedWorkScheduler.work.stream().anyMatch(w -> "install_version".equals(w.getIntent().getAction()));
    }
  }

  /**
   * Registers a version-1 system package marked "preloaded-stub" and signed with the first
   * first-party signature. installQueued and the storage checks depend on these packages being
   * present.
   */
  private static void installStub(Application app, String packageName) {
    PackageInfo stub = new PackageInfo();
    stub.packageName = packageName;
    stub.versionCode = 1;
    stub.applicationInfo = new ApplicationInfo();
    stub.applicationInfo.packageName = packageName;
    stub.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
    stub.applicationInfo.metaData = new Bundle();
    stub.applicationInfo.metaData.putBoolean("preloaded-stub", true);
    stub.signatures = new Signature[] {SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next()};
    shadowOf(app.getPackageManager()).installPackage(stub);
  }
}
