/*
 * Robolectric tests for approving a pending update from a notification button, from the
 * network-choice screen and from the update screen. QueuedWorkScheduler is installed as a shadow.
 * Work queued for the update engine is recorded in its static work list, which the tests filter by
 * update id, rather than being run. Each test starts from an initialized app out of restricted
 * mode, with the stub package installed and the shared work list cleared. Connectivity is faked as
 * Wi-Fi or mobile data before each step that branches on the network.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.ui.views.GlyphButton;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import start.Start;

/** Update notification buttons, network choice and update approval. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWorkScheduler.class)
public class UpdateNotificationsTest {
  /**
   * The preloaded stub every update here belongs to.
   */
  private static final String PACKAGE = "com.facebook.katana";

  /**
   * Assigned in setUp before every test.
   */
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    // The work list is static and shared, so it is emptied here. Items left from earlier tests or
    // from startup would otherwise show up in queuedUpdateWork results.
    QueuedWorkScheduler.work.clear();
    ((RestrictedModeController) InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
    // A version-1 system stub marked "preloaded-stub" and signed with the first first-party
    // signature; waitingUpdate offers version 2 of it.
    PackageInfo stub = new PackageInfo();
    stub.packageName = PACKAGE;
    stub.versionCode = 1;
    stub.applicationInfo = new ApplicationInfo();
    stub.applicationInfo.packageName = PACKAGE;
    stub.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
    stub.applicationInfo.metaData = new Bundle();
    stub.applicationInfo.metaData.putBoolean("preloaded-stub", true);
    stub.signatures = new Signature[] {SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next()};
    shadowOf(app.getPackageManager()).installPackage(stub);
  }

  @Test
  public void updateButtonAsksForTheNetworkOnMobileDataElseApprovesAndTracks() throws Exception {
    long updateId = waitingUpdate();
    Intent button = new Intent("com.facebook.appmanager.NOTIFICATION_BUTTON_UPDATE")
        .putExtra("update_id", updateId)
        .putExtra("package_name", PACKAGE);

    // On mobile data the button must open the network-choice screen for this update instead of
    // approving it.
    setWifi(false);
    app.sendBroadcast(button);
    // Idling lets the queued broadcast reach its receiver before the started activities are read.
    shadowOf(Looper.getMainLooper()).idle();
    Intent asked = shadowOf(app).getNextStartedActivity();
    assertEquals(NetworkSelectionActivity.class.getName(), asked.getComponent().getClassName());
    assertEquals(updateId, asked.getLongExtra("update_id", -1));

    setWifi(true);
    app.sendBroadcast(button);
    shadowOf(Looper.getMainLooper()).idle();
    // On Wi-Fi the same button queues exactly one item for this update, "approve_update", and
    // starts progress tracking for it.
    assertEquals(ImmutableList.of("approve_update"), queuedUpdateWork(updateId));
    // Returns the first service started in this test; the mobile-data press above started none.
    Intent tracking = shadowOf(app).getNextStartedService();
    assertEquals("track_update", tracking.getAction());
    assertEquals(updateId, tracking.getLongExtra("update_id", -1));
  }

  @Test
  public void networkSelectionOnWifiReportsMeteredNotAllowedAndCloses() throws Exception {
    // No update is stored for id 7; on Wi-Fi the screen answers without checking one.
    setWifi(true);
    Intent intent = new Intent(app, NetworkSelectionActivity.class)
        .putExtra("package_name", PACKAGE)
        .putExtra("update_id", 7L);
    NetworkSelectionActivity activity =
        Robolectric.buildActivity(NetworkSelectionActivity.class, intent).setup().get();

    // The first broadcast recorded is the screen's reply; it carries the update id and
    // download_allow_metered false. The default of true makes a missing extra fail the assertion.
    Intent reply = shadowOf(app).getBroadcastIntents().get(0);
    assertEquals("com.facebook.appmanager.NOTIFICATION_NETWORK_SELECTED_ACTION", reply.getAction());
    assertEquals(7L, reply.getLongExtra("update_id", -1));
    assertFalse(reply.getBooleanExtra("download_allow_metered", true));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void networkSelectionOnMobileDataAsksForAPendingUpdatesNetwork() throws Exception {
    long updateId = waitingUpdate();
    setWifi(false);
    Intent intent = new Intent(app, NetworkSelectionActivity.class)
        .putExtra("package_name", PACKAGE)
        .putExtra("update_id", updateId);
    NetworkSelectionActivity activity =
        Robolectric.buildActivity(NetworkSelectionActivity.class, intent).setup().get();
    // The dialog is added asynchronously: polls up to 100 rounds of 50 ms, idling the main looper
    // each round, until the fragment with that tag exists.
    for (int i = 0; i < 100 && activity.getSupportFragmentManager()
        .findFragmentByTag("NetworkSelectionDialogFragment") == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }

    assertTrue(activity.getSupportFragmentManager().findFragmentByTag("NetworkSelectionDialogFragment") != null);
    // Unlike the Wi-Fi case, the screen stays open while the user chooses.
    assertFalse(activity.isFinishing());
  }

  @Test
  public void approvingAPendingUpdateRecordsTheApprovalAndTracksIt() throws Exception {
    long updateId = waitingUpdate();
    Intent intent = new Intent(app, UpdateActivity.class)
        .putExtra("package_name", PACKAGE)
        .putExtra("update_id", updateId);
    UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The button's label is not final straight after setup. The loop polls up to 100 rounds of 50
    // ms until it reads the accept-and-update text, so the click lands in that state.
    GlyphButton primary = dialog.findViewById(com.facebook.R.id.primary_button);
    for (int i = 0; i < 100 && !app.getString(com.facebook.R.string.appmanager_install_accept_and_update)
        .equals(primary.getText().toString()); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }

    primary.performClick();
    // The click queues approval for this update, starts tracking and closes the screen.
    assertEquals(ImmutableList.of("approve_update"), queuedUpdateWork(updateId));
    assertEquals("track_update", shadowOf(app).getNextStartedService().getAction());
    assertTrue(activity.isFinishing());
  }

  /** A stored update of the package that waits for the user's approval. */
  private long waitingUpdate() throws Exception {
    // Creates, off the main thread, version 2 of the stub in state WAITING_APPROVAL at timestamp
    // 0, in the UPDATE flow, with the explicit-approval policy. Returns the id the store assigned,
    // which the tests pass as the update_id extra.
    UpdateInfoStore store = InjectorRegistry.getInstance(BindingKeys.UPDATE_INFO_STORE, app);
    UpdateInfo update = QueuedWorkScheduler.offMainThread(() -> store.createInfo(PACKAGE, 2,
        ImmutableList.of(), ImmutableSet.of(),
        UpdateInfo.newBuilder().setStateAndTs(UpdateState.WAITING_APPROVAL, 0).setFlow(Flow.UPDATE)
            .withPolicy(Policy.EXPLICIT_APPROVAL).build()));
    return update.getUpdateId();
  }

  private void setWifi(boolean wifi) {
    // Marks the default network active and installs a connected, available NetworkInfo of type
    // Wi-Fi or mobile, with subtype 0.
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setDefaultNetworkActive(true);
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED,
        wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
        0, true, NetworkInfo.State.CONNECTED));
  }

  /** The actions queued for the update engine about this update. */
  private static List<String> queuedUpdateWork(long updateId) {
    // Locks the shared list while streaming it, since work may be appended from other threads.
    // Matches keep queue order. An item without an update_id reads as -1, so it never matches a
    // real id.
    synchronized (QueuedWorkScheduler.work) {
      return QueuedWorkScheduler.work.stream()
          .map(item -> item.getIntent())
          .filter(i -> i.getLongExtra("update_id", -1) == updateId)
          .map(Intent::getAction)
          .collect(Collectors.toList());
    }
  }
}
