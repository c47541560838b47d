/*
 * Checks the zero-rating flow end to end with a LocalGraphServer whose zero_rated file lists
 * PACKAGE. ZeroRatingUpdater must return that package and leave the notification job pending.
 * ZeroRatingNotificationJobService, started directly, must post a notification titled with the
 * stub's label and set the shown flag in shared preferences. setUp installs PACKAGE as a system
 * preloaded stub, leaves restricted mode and turns on two zero-rating gatekeepers.
 */
package com.facebook.oxygen.appmanager.zerorating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.util.TriState;
import com.facebook.inject.InjectorRegistry;
import com.facebook.localgraph.LocalGraphServer;
import com.facebook.oxygen.appmanager.notifications.NotificationPaths;
import com.facebook.oxygen.appmanager.zerorating.updates.ZeroRatingNotificationJobService;
import com.facebook.oxygen.appmanager.zerorating.updates.ZeroRatingUpdater;
import com.facebook.oxygen.common.jobschedulerid.JobSchedulerId;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.collect.ImmutableList;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/**
 * Zero-rated updates: the server names the preloaded stubs whose updates cost no data; the updater
 * queues them and schedules the notification job, which posts the upsell for the first of them.
 */
@RunWith(RobolectricTestRunner.class)
public class ZeroRatingJobTest {
  private static final String PACKAGE = "com.facebook.katana";
  private static LocalGraphServer server;
  private Application app;

  @BeforeClass
  public static void startServer() throws Exception {
    File dir = Files.createTempDirectory("apks").toFile();
    // The file holds PACKAGE followed by a newline.
    Files.write(new File(dir, "zero_rated").toPath(), (PACKAGE + "\n").getBytes());
    // Port 0 picks a free port, and graph.endpoint points the app at it for the whole class.
    server = new LocalGraphServer(dir, 0).start();
    System.setProperty("graph.endpoint", server.getUrl());
  }

  @AfterClass
  public static void stopServer() {
    // Cleared before stopping, so later classes do not reach a stopped server.
    System.clearProperty("graph.endpoint");
    server.stop();
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    ((RestrictedModeController) InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
    PackageInfo stub = new PackageInfo();
    stub.packageName = PACKAGE;
    stub.versionCode = 1;
    stub.signatures = new Signature[] {new Signature("0102")};
    stub.applicationInfo = new ApplicationInfo();
    stub.applicationInfo.packageName = PACKAGE;
    // This label is what the notification title must show.
    stub.applicationInfo.nonLocalizedLabel = "Facebook";
    // The package is marked as a system app with preloaded-stub metadata set to true.
    stub.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
    stub.applicationInfo.metaData = new Bundle();
    stub.applicationInfo.metaData.putBoolean("preloaded-stub", true);
    shadowOf(app.getPackageManager()).installPackage(stub);
    FeatureFlags flags = InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app);
    // Both gatekeepers are forced on so the updater and the notification job are not stopped by
    // them.
    flags.setOverride("appmanager_zero_rating_install", TriState.YES);
    flags.setOverride("appmanager_zero_rating_install_show_notifs", TriState.YES);
  }

  @Test
  public void zeroRatedStubIsQueuedAndTheJobPostsItsUpsell() throws Exception {
    ZeroRatingUpdater updater = InjectorRegistry.getInstance(BindingKeys.ZERO_RATING_UPDATER, app);

    // updatePackages returns a future, waited on for up to 10 s; a slower result fails with
    // TimeoutException.
    assertEquals(ImmutableList.of(PACKAGE), updater.updatePackages().get(10, TimeUnit.SECONDS));
    JobScheduler jobs = app.getSystemService(JobScheduler.class);
    // The job id comes from the JobSchedulerId entry, so the lookup matches what the updater
    // scheduled.
    assertNotNull(jobs.getPendingJob(JobSchedulerId.ZERO_RATING_SHOW_PENDING_NOTIFICATION.jobId()));

    // Created through Robolectric and run by calling startWork directly with a null argument,
    // rather than through the job scheduler.
    Robolectric.buildService(ZeroRatingNotificationJobService.class).create().get().startWork(null);

    SharedPreferences prefs = InjectorRegistry.getInstance(BindingKeys.SHARED_PREFERENCES, app);
    // Polls up to 100 × 50 ms = 5 s for the shown flag, which the test treats as the sign the
    // notification is posted.
    for (int i = 0; i < 100 && !prefs.getBoolean(NotificationPaths.zeroRateShownPath(PACKAGE), false); i++) {
      Thread.sleep(50);
    }
    Notification posted = shadowOf(app.getSystemService(NotificationManager.class))
        .getNotification("ZERO_RATED_NOTIF_FOR_" + PACKAGE, 1);
    assertNotNull(posted);
    assertEquals("Facebook", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE)));
    assertTrue(prefs.getBoolean(NotificationPaths.zeroRateShownPath(PACKAGE), false));
  }
}
