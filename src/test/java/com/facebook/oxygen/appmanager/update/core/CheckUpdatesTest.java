/*
 * Runs the update service against a local server that serves APK files from a temporary folder.
 * The server starts once per class and its address goes into the graph.endpoint property before
 * any test starts the app. setUp then leaves restricted mode, installs a preloaded stub of one
 * package and a plain install of another, both at version 1, and sets up the service. Each test
 * hands work to the service on a background thread and reads the resulting update records from the
 * store; one polls until an update reaches a final state, and another swaps in a crash report
 * sender and restores it afterwards.
 */
package com.facebook.oxygen.appmanager.update.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.acra.CrashReportData;
import com.facebook.acra.ErrorReporter;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.common.util.TriState;
import com.facebook.localgraph.LocalGraphServer;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.common.downloadmanager.HostStatVfs;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Resources;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import start.Start;

/** check_updates against the local server, which the app is pointed at before it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QueuedWorkScheduler.class, HostStatVfs.class})
public class CheckUpdatesTest {
  private static final String PACKAGE = "com.facebook.lite";
  private static final String OTHER_PACKAGE = "com.example.family.app";
  // Static because the class-level start and stop methods own it across all tests.
  private static LocalGraphServer server;
  private Application app;
  private UpdateInfoStore store;
  private UpdateService service;

  @BeforeClass
  public static void startServer() throws Exception {
    // The file names carry package and revision, which the tests read back as the recorded
    // revision.
    File apks = Files.createTempDirectory("apks").toFile();
    Files.write(new File(apks, PACKAGE + "-7.apk").toPath(), "apk".getBytes());
    // A signature file sits beside revision 7 of this package and beside no other APK here.
    Files.write(new File(apks, PACKAGE + "-7.apk.ext_signs").toPath(), "c2lnbmF0dXJl".getBytes());
    // An older revision 5, so the server holds two releases newer than the installed version 1.
    Files.write(new File(apks, PACKAGE + "-5.apk").toPath(), "apk".getBytes());
    Files.write(new File(apks, OTHER_PACKAGE + "-2.apk").toPath(), "apk".getBytes());
    // A release of the app manager itself, signed with the family's certificate.
    Files.write(new File(apks, SdkConstants.APP_MANAGER_PACKAGE + "-65682902.apk").toPath(),
        Resources.toByteArray(Resources.getResource(CheckUpdatesTest.class, "app-2.apk")));
    server = new LocalGraphServer(apks, 0).start();
    // Set before any setUp starts the app, so the app is pointed at this server.
    System.setProperty("graph.endpoint", server.getUrl());
  }

  @AfterClass
  public static void stopServer() {
    System.clearProperty("graph.endpoint");
    server.stop();
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    ((RestrictedModeController) InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
    // The stub carries the preloaded-stub metadata flag and version 1, below both releases on the
    // server.
    PackageInfo stub = new PackageInfo();
    stub.packageName = PACKAGE;
    stub.versionCode = 1;
    stub.applicationInfo = new ApplicationInfo();
    stub.applicationInfo.packageName = PACKAGE;
    stub.applicationInfo.metaData = new Bundle();
    stub.applicationInfo.metaData.putBoolean("preloaded-stub", true);
    shadowOf(app.getPackageManager()).installPackage(stub);
    // A plain install at version 1 with no ApplicationInfo or metadata.
    PackageInfo other = new PackageInfo();
    other.packageName = OTHER_PACKAGE;
    other.versionCode = 1;
    shadowOf(app.getPackageManager()).installPackage(other);
    service = Robolectric.setupService(UpdateService.class);
    store = InjectorRegistry.getInstance(BindingKeys.UPDATE_INFO_STORE, app);
  }

  @Test
  public void checkUpdatesRecordsTheServersNewerReleaseOfAnInstalledFamilyApp() throws Exception {
    // Service work and store reads happen on a worker thread, not the test's thread.
    UpdateInfo update = background(() -> {
      service.processWork(new Intent("check_updates"));
      return store.findByName(PACKAGE).iterator().next();
    });
    // Of revisions 5 and 7 the newer is recorded, and as an UPDATE since the package is installed.
    assertEquals(7, update.getRevision());
    assertEquals(Flow.UPDATE, update.getFlow());
  }

  @Test
  public void checkUpdatesAsksForTheAppManagersOwnRelease() throws Exception {
    UpdateInfo update = background(() -> {
      service.processWork(new Intent("check_updates"));
      return store.findByName(SdkConstants.APP_MANAGER_PACKAGE).iterator().next();
    });
    // The recorded revision is the one in the app manager APK's file name.
    assertEquals(65682902, update.getRevision());
  }

  @Test
  public void anApkDownloadedInProcessWhoseHashDiffersFromTheReleaseIsRefused() throws Exception {
    FeatureFlags flags = InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app);
    // Both flags are forced on so the in-process download and its hash check take part.
    flags.setOverride("appmanager_enable_catalyst", TriState.YES);
    flags.setOverride("appmanager_verify_binary_hash", TriState.YES);
    // The release points at the served APK of the other package but carries a hash that cannot
    // match its bytes.
    ReleaseInfo release = new ReleaseInfo("App", OTHER_PACKAGE, 2, "2", 30, "sig", null, ImmutableList.of("c2lnbmF0dXJl"),
        ImmutableSet.of(), server.getUrl() + "/apk/" + OTHER_PACKAGE + "-2.apk", "not the apk's hash", 3L, "app.apk",
        "application/vnd.android.package-archive", ImmutableList.of(), true, null, 0L, null, null, false,
        ProtocolConstants.DownloadNetworks.ALL, ProtocolConstants.ClientAction.UPDATE_AUTO_APPROVAL, null,
        ImmutableSet.of(), 21, 0L, null, ImmutableMap.of(), ImmutableList.of());
    // Here install_version carries the release itself rather than a package name.
    UpdateInfo update = background(() -> {
      service.processWork(new Intent("install_version").putExtra("flow", Flow.UPDATE.asInt())
          .putExtra("policy", Policy.SILENT.asInt()).putExtra("release_info", release));
      return store.findByName(OTHER_PACKAGE).iterator().next();
    });
    // done takes the re-read records so that update stays effectively final for the lambda in the
    // loop.
    UpdateInfo done = update;
    // At most 100 rounds of about 50 ms sleep, roughly five seconds, stopping once a final state
    // is read; each round runs main-looper and queued work before re-reading the record.
    for (int i = 0; i < 100 && !done.getState().isFinal(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      QueuedWorkScheduler.runAll();
      Thread.sleep(50);
      done = background(() -> store.get(update.getUpdateId()).get());
    }
    assertEquals(UpdateState.FAILED, done.getState());
    // The failure category names the full file as invalid, which is how the hash mismatch shows
    // up.
    assertEquals("UPDATE_INVALID_FULL_FILE", done.getSnapshot().getFailedCategory(null));
  }

  @Test
  public void anUpdateOfAPackageWithTwoNewerReleasesTakesTheNewestAndReportsNoMultipleReleases() throws Exception {
    // Reports arrive from another thread, so a thread-safe list collects them.
    List<CrashReportData> reports = new CopyOnWriteArrayList<>();
    ErrorReporter.getInstance().setReportSender(reports::add);
    try {
      UpdateInfo update = background(() -> {
        service.processWork(new Intent("install_version").putExtra("package_name", PACKAGE)
            .putExtra("flow", Flow.UPDATE.asInt()).putExtra("policy", Policy.USER_INITIATED.asInt())
            .putExtra("initial_extras", new Bundle()));
        // The store may hold several records for this package, so the one with the highest update
        // id is taken.
        return store.findByName(PACKAGE).stream().max(java.util.Comparator.comparingLong(UpdateInfo::getUpdateId)).get();
      });
      // Reports leave from the error reporter's executor.
      Thread.sleep(1000);

      // Revision 7 wins over 5.
      assertEquals(7, update.getRevision());
      assertFalse(reports.stream().anyMatch(r -> "UPDATE_MULTIPLE_RELEASES".equals(r.get("soft_error_category"))));
    } finally {
      // Restored even when an assertion fails, so later tests do not send into this list.
      ErrorReporter.getInstance().setReportSender(null);
    }
  }

  // Runs the work on a new single-thread executor and blocks on its result; a failure comes back
  // as ExecutionException.
  private static <T> T background(Callable<T> work) throws Exception {
    return Executors.newSingleThreadExecutor().submit(work).get();
  }
}
