/*
 * Robolectric tests that drive screens and services through the app's real bindings after startup
 * has finished. The first two tests cover the notification side: the forwarding activity that
 * opens an installed app, and the service that removes packages from a stored notification group
 * before starting an activity. The other three render dialogs: the install-failure screen, the
 * first-run dialog on the landing screen, and the network-failure dialog with its button to Wi-Fi
 * settings. The dialog tests read what was shown through ShadowDialog and resolve expected text
 * from the app's string resources.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import androidx.fragment.app.FragmentActivity;
import android.widget.TextView;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.ui.dialog.FailureDialogActivity;
import com.facebook.oxygen.appmanager.ui.dialog.NetworkFailureDialogFragment;
import com.facebook.oxygen.appmanager.ui.landing.MainActivity;
import com.facebook.oxygen.appmanager.ui.landing.NotificationForwardingActivity;
import com.facebook.oxygen.appmanager.ui.landing.parcel.FlowParams;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import start.Start;

/** The landing, notification and failure screens, run through the app's own wiring. */
@RunWith(RobolectricTestRunner.class)
public class UiFlowsTest {
  /**
   * Set fresh before each test from Robolectric's application.
   */
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Every test needs the app's startup finished, since the stores, preferences and screens are
    // fetched from its service locator.
    Start.awaitInit(app);
  }

  @Test
  public void notificationTapOpensTheInstalledApp() {
    ComponentName launcher = new ComponentName("com.example.app", "com.example.app.Main");
    // Registering an activity with a MAIN/LAUNCHER filter gives the shadow package manager a
    // launch intent to resolve for "com.example.app".
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

    Intent intent = new Intent(app, NotificationForwardingActivity.class)
        .putExtra("package_name", "com.example.app")
        .putExtra("referrer", "install_success");
    // Only create() runs: the forwarding and the finish() checked below must both happen in
    // onCreate.
    NotificationForwardingActivity activity =
        Robolectric.buildActivity(NotificationForwardingActivity.class, intent).create().get();

    // getNextStartedActivity consumes the first activity this activity started; it must be the
    // registered launcher component.
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(launcher, started.getComponent());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void tappedGroupNotificationStartsItsActivityAndLeavesTheGroup() {
    // A group older than the device uptime is stale; give the fake uptime room for slow runs.
    org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofHours(1));
    // Two entries go into the "updates" group, and the intent below asks to remove only "pkg:a".
    NotificationStore store =
        (NotificationStore) ServiceLocator.get(app).getInstance(BindingKeys.notificationStoreKey);
    store.addNotification("updates", "pkg:a");
    store.addNotification("updates", "pkg:b");
    // FLAG_ACTIVITY_NEW_TASK is required for Android to start an activity from a non-activity
    // context such as this service.
    Intent target = new Intent(Intent.ACTION_VIEW).setClassName("com.example.app", "com.example.app.Main")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    Intent intent =
        new Intent("com.facebook.oxygen.appmanager.ui.notification.DELETE_NOTIF_AND_START_ACTIVITY")
            .putExtra("activity_intent", target)
            .putExtra("group_key_extra", "updates")
            .putStringArrayListExtra("remove_packages_extra", new ArrayList<>(Arrays.asList("pkg:a")));
    // create() alone does not handle the intent, so the next line calls onHandleIntent directly
    // and the work runs synchronously on the test thread.
    ActiveNotificationService service =
        Robolectric.buildIntentService(ActiveNotificationService.class, intent).create().get();
    service.onHandleIntent(intent);

    assertEquals(target.getComponent(), shadowOf(service).getNextStartedActivity().getComponent());
    // Only the package named in remove_packages_extra leaves the group; "pkg:b" stays.
    assertEquals(Collections.singleton("pkg:b"), store.getNotifications("updates"));
  }

  @Test
  public void failureScreenShowsInstallNotAvailable() {
    // The activity is built with no intent extras. Idling the main looper lets any posted work run
    // before the dialog is read.
    Robolectric.buildActivity(FailureDialogActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle();

    Dialog dialog = ShadowDialog.getLatestDialog();
    // The title must be the install-not-available string.
    TextView title = dialog.findViewById(com.facebook.R.id.title);
    assertEquals(app.getString(com.facebook.R.string.appmanager_install_not_available_title),
        title.getText().toString());
  }

  @Test
  public void landingShowsTheNuxUntilItIsSeen() {
    // On a first launch, with the "seen" preference unset, setup() must leave a showing dialog.
    Robolectric.buildActivity(MainActivity.class).setup();
    Dialog nux = ShadowDialog.getLatestDialog();
    assertTrue(nux.isShowing());

    // reset() clears the recorded dialogs, so getLatestDialog returns null unless the second
    // launch shows one.
    ShadowDialog.reset();
    ((android.content.SharedPreferences) ServiceLocator.get(app).getInstance(BindingKeys.SHARED_PREFERENCES))
        .edit().putBoolean("/oxygen/app_manager/nux_seen", true).commit();
    Robolectric.buildActivity(MainActivity.class).setup();
    assertEquals(null, ShadowDialog.getLatestDialog());
  }

  @Test
  public void networkFailureDialogNamesTheAppAndOpensWifiSettings() {
    FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    // Only the package name is set in the flow params; the dialog title comes from the string
    // resource passed as the second argument.
    FlowParams params = new FlowParams.Builder().setPackageName("com.example.app").build();
    NetworkFailureDialogFragment.newInstance(params, com.facebook.R.string.appmanager_app_name)
        .show(host.getSupportFragmentManager(), "network_failure");
    // Idling runs the fragment transaction that show() queued, which is what creates the dialog.
    shadowOf(Looper.getMainLooper()).idle();

    Dialog dialog = ShadowDialog.getLatestDialog();
    TextView title = dialog.findViewById(com.facebook.R.id.title);
    // The title string's format argument is expected to be "App Manager", the text of the resource
    // passed to newInstance.
    assertEquals(app.getString(com.facebook.R.string.appmanager_install_network_failed_title, "App Manager"),
        title.getText().toString());
    dialog.findViewById(com.facebook.R.id.primary_button).performClick();
    // Clicking the primary button must start an activity with the Wi-Fi settings action from the
    // host.
    assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(host).getNextStartedActivity().getAction());
  }
}
