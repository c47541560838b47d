/*
 * Robolectric tests for the service that shows install and update progress. The first test starts
 * it directly with a "track_update" intent and reads the notification it puts in the foreground.
 * The second test never touches the service. It leaves restricted mode, installs a preloaded
 * system stub, then moves a stored update into the downloading state off the main thread. It then
 * searches the started-service queue for the tracking intent that carries a PendingIntent aimed at
 * the stub's install screen.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants.DownloadNetworks;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** Install and update progress notifications, started the way UpdateNotifier starts them. */
@RunWith(RobolectricTestRunner.class)
public class InstallNotificationServiceTest {

  @Test
  public void trackUpdatePostsAProgressNotificationInTheForeground() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Blocks until the app's startup work has finished, so the service is built against the
    // initialized app instead of racing it.
    Start.awaitInit(app);
    // app_icon is passed as -1 and notif_icon as the platform's download glyph. update_id and
    // flow_type are the extras the tracking intents in the other tests also carry.
    Intent intent = new Intent(app, InstallNotificationService.class)
        .setAction("track_update")
        .putExtra("package_name", "com.example.app")
        .putExtra("app_name", "Example")
        .putExtra("app_icon", -1)
        .putExtra("notif_icon", android.R.drawable.stat_sys_download)
        .putExtra("update_id", 42L)
        .putExtra("flow_type", NotificationFlowType.UPDATE_FLOW);

    // Only create() runs before startCommand(0, 1), with flags 0 and start id 1. The foreground
    // notification checked below must therefore come from the start-command path.
    InstallNotificationService service =
        Robolectric.buildService(InstallNotificationService.class, intent).create().startCommand(0, 1).get();

    // This is the notification handed to startForeground, so a null here means the service never
    // went to the foreground.
    Notification shown = shadowOf(service).getLastForegroundNotification();
    assertEquals("Example", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(app.getString(com.facebook.R.string.appmanager_notif_downloading_app),
        shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // getInt yields 0 both for an explicit max of 0 and for a missing extra, so either passes: no
    // determinate progress range is set yet.
    assertEquals(0, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
  }

  @Test
  public void anUpdateThatStartsDownloadingOffWifiIsTrackedWithItsInstallScreenAsTarget() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    ((RestrictedModeController) InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
    // Builds version 1 of a system-flagged package whose metadata marks it "preloaded-stub". The
    // update created below uses version 2, above this installed version.
    PackageInfo stub = new PackageInfo();
    stub.packageName = "com.facebook.katana";
    stub.versionCode = 1;
    stub.applicationInfo = new ApplicationInfo();
    stub.applicationInfo.packageName = stub.packageName;
    stub.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
    stub.applicationInfo.metaData = new Bundle();
    stub.applicationInfo.metaData.putBoolean("preloaded-stub", true);
    shadowOf(app.getPackageManager()).installPackage(stub);
    UpdateInfoStore store = InjectorRegistry.getInstance(BindingKeys.UPDATE_INFO_STORE, app);

    // offMainThread runs the callable away from the main thread and hands back its result, here
    // null. Both the store insert and the state change run inside it.
    QueuedWorkScheduler.offMainThread(() -> {
      // The new update starts in NEW at timestamp 0, in the UPDATE flow, user-initiated, with
      // release network ALL, and no entries in either collection.
      UpdateInfo update = store.createInfo(stub.packageName, 2, ImmutableList.of(), ImmutableSet.of(),
          UpdateInfo.newBuilder().setStateAndTs(UpdateState.NEW, 0).setFlow(Flow.UPDATE)
              .withPolicy(Policy.USER_INITIATED).setReleaseNetwork(DownloadNetworks.ALL).build());
      // Committing DOWNLOADING through the editor is the only step that leads to the tracking
      // intents searched for below.
      update.newEditor().setState(UpdateState.DOWNLOADING).commit();
      return null;
    });

    Intent tracking;
    // The loop consumes started services, skipping those without a notif_intent. If none has one,
    // tracking ends up null and getAction throws a NullPointerException.
    while ((tracking = shadowOf(app).getNextStartedService()) != null
        && tracking.getParcelableExtra("notif_intent") == null) {
      // The update notifier tracks it too, without a target of its own.
    }
    assertEquals("track_update", tracking.getAction());
    // getSavedIntent returns the Intent the PendingIntent was built from, which is the activity
    // the notification opens.
    Intent target = shadowOf((PendingIntent) tracking.getParcelableExtra("notif_intent")).getSavedIntent();
    assertEquals("com.facebook.oxygen.appmanager.ui.landing.StubInstallActivity", target.getComponent().getClassName());
    assertTrue(target.getBooleanExtra("update_flow", false));
  }
}
