/*
 * Robolectric tests that drive the app manager's About, notices, update-settings, managed-apps,
 * mobile-site, notification-channel, cross-install and disclaimer screens through the app's real
 * service-locator wiring, checking visible texts, menus, component states, stored settings and
 * started activities. Each test builds an activity with Robolectric. Some first fake packages in
 * the shadow package manager with installPreloaded and sign, or leave restricted mode with
 * leaveRestrictedMode. Results produced off the main thread are awaited by polling: up to 50
 * rounds of 100 ms, idling the main looper where the screen posts its result back to it.
 */
package com.facebook.oxygen.appmanager.ui.appupdates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.SwitchPreference;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import com.facebook.R;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.util.TriState;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.ui.about.AboutActivity;
import com.facebook.oxygen.appmanager.ui.crossinstall.CrossInstallActivity;
import com.facebook.oxygen.appmanager.ui.firstpartydisclaimer.FirstPartyDisclaimerActivity;
import com.facebook.oxygen.appmanager.ui.msitetos.MSiteTosHandlerActivity;
import com.facebook.oxygen.appmanager.ui.notificationchannels.NotificationChannelGroupManager;
import com.facebook.oxygen.appmanager.ui.settings.AboutLicenseActivity;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettings;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import start.Start;

/** The About, notices and update settings screens, run through the app's own wiring. */
@RunWith(RobolectricTestRunner.class)
public class UiScreensTest {
  /**
   * The Robolectric application, assigned in setUp before each test and used for package-manager,
   * asset, system-service and service-locator lookups.
   */
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Every test relies on Start.awaitInit having returned before it builds a screen or asks the
    // service locator for a binding.
    Start.awaitInit(app);
  }

  @Test
  public void aboutShowsTheTrademarkAndKeepsOnlyTheAllowedMenuItems() {
    // setup() runs create, start and resume, so the texts and views are already set when the
    // assertions read them.
    AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

    assertEquals("Facebook is a trademark of Facebook, Inc.",
        ((TextView) activity.findViewById(R.id.about_facebook_trademarks)).getText().toString());
    // The manifest's declared version.
    assertEquals("Version 1.0",
        ((TextView) activity.findViewById(R.id.appmanager_version_name)).getText().toString());
    assertEquals("Version code 65682901",
        ((TextView) activity.findViewById(R.id.appmanager_version_code)).getText().toString());
    // No eligible preload SDK and the gates are off: only check updates and terms stay.
    Menu menu = new RoboMenu(activity);
    // A fresh RoboMenu is filled by onCreateOptionsMenu so the test sees exactly which items the
    // activity keeps; a null from findItem means the item was removed or never added.
    activity.onCreateOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.action_check_updates) != null);
    assertNull(menu.findItem(R.id.action_disable_apps));
    assertNull(menu.findItem(R.id.action_third_party_notices));
  }

  @Test
  public void theAboutAndInstalledAppsScreensAreSwitchedByTheirGatekeepers() {
    // Fetched from the service locator, so the overrides go to the flags object that the app's
    // wiring hands out.
    FeatureFlags flags = ServiceLocator.getInstance(0, BindingKeys.FEATURE_FLAGS, app);
    ComponentName about = new ComponentName(app, AboutActivity.class);
    ComponentName installedApps = new ComponentName(app, ManagedFirstPartyAppsActivity.class);

    // Turning on only the installed-apps gate disables About and enables the installed-apps
    // screen. The second override then shows that About comes back through its own gate, even
    // while the installed-apps gate stays on.
    flags.setOverride("appmanager_installed_apps_activity_gk", TriState.YES);
    // The component state is read straight after setOverride with no idling, so the switch has to
    // happen within the override call.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(about));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(installedApps));
    flags.setOverride("appmanager_about_activity", TriState.YES);
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(about));
  }

  @Test
  public void noticesScreenHidesBothViewsUntilThePageLoads() {
    AboutLicenseActivity activity = Robolectric.buildActivity(AboutLicenseActivity.class).setup().get();

    assertEquals("Third-party notices", activity.getTitle().toString());
    // Right after setup both the WebView and the error view are GONE, so neither is visible before
    // the page finishes loading or fails.
    assertEquals(View.GONE, activity.findViewById(R.id.wv).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.connection_error).getVisibility());
  }

  @Test
  public void noticesScreenLoadsTheNoticesPageShippedInTheAssets() throws Exception {
    AboutLicenseActivity activity = Robolectric.buildActivity(AboutLicenseActivity.class).setup().get();
    // The shadow WebView records the URL handed to loadUrl without rendering it, so the test reads
    // what the activity asked to load.
    String url = shadowOf((WebView) activity.findViewById(R.id.wv)).getLastLoadedUrl();

    assertTrue(url, url.startsWith("file:///android_asset/"));
    try (InputStream page = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
      assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8)
          .contains("com.squareup.okhttp3:okhttp 3.14.9: Apache 2.0"));
    }
  }

  @Test
  public void turningOffAutoUpdatesStoresTheSetting() throws Exception {
    // The package is faked as preloaded and restricted mode is left before the screen is built,
    // which is the state this test checks.
    installPreloaded("com.facebook.katana");
    leaveRestrictedMode();
    Intent intent = new Intent(Intent.ACTION_VIEW,
        Uri.parse("appmanager://appmanager/updatesettings?package=com.facebook.katana"));
    ActivityController<SingleAppUpdateSettingsActivity> controller =
        Robolectric.buildActivity(SingleAppUpdateSettingsActivity.class, intent).setup();
    // The preferences appear asynchronously; awaitSwitch polls until the screen exists and returns
    // its first switch.
    SwitchPreference autoUpdates = awaitSwitch(controller.get());
    assertTrue(autoUpdates.isChecked());

    autoUpdates.setChecked(false);
    // Pausing the activity is the step the test relies on to get the change saved; storage is
    // checked only after it.
    controller.pause();

    // The write completes off the main thread, so storage is re-read up to 50 times, 100 ms apart
    // (5 s at most), stopping as soon as auto-update reads as off.
    for (int i = 0; i < 50 && stored().isAutoUpdateEnabled(); i++) {
      Thread.sleep(100);
    }
    assertFalse(stored().isAutoUpdateEnabled());
  }

  @Test
  public void managedAppsListOpensTheTappedAppsUpdateSettings() throws Exception {
    leaveRestrictedMode();
    installPreloaded("com.facebook.katana");
    ManagedFirstPartyAppsActivity activity =
        Robolectric.buildActivity(ManagedFirstPartyAppsActivity.class).setup().get();
    ListView list = activity.findViewById(R.id.list_view);
    // The list fills in the background: each round sleeps 100 ms and idles the main looper so
    // posted adapter updates are applied, for at most 50 rounds.
    for (int i = 0; i < 50 && list.getAdapter().getCount() == 0; i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Adapter items are package names, so item 0 is the one faked package.
    assertEquals("com.facebook.katana", list.getAdapter().getItem(0));

    shadowOf(list).performItemClick(0);
    // The tap must start the same updatesettings deep link that the settings test opens, carrying
    // the tapped package as its query parameter.
    assertEquals(Uri.parse("appmanager://appmanager/updatesettings?package=com.facebook.katana"),
        shadowOf(activity).getNextStartedActivity().getData());
  }

  @Test
  public void mobileSiteLinkRecordsAcceptanceAndRefusesAnUnlistedBrowser() {
    // The link asks for a redirect and names a browser through the browser-application extra. The
    // test expects the screen to finish without starting anything, yet still record acceptance
    // under the msite_tos preference key.
    Intent link = new Intent(Intent.ACTION_VIEW,
        Uri.parse("appmanager://msite_tos?id=1&redirect_url=https://m.vendor.example/home"))
        .putExtra("com.android.browser.application_id", "com.example.browser");
    MSiteTosHandlerActivity activity =
        Robolectric.buildActivity(MSiteTosHandlerActivity.class, link).setup().get();

    assertTrue(activity.isFinishing());
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(((SharedPreferences) ServiceLocator.get(app).getInstance(BindingKeys.SHARED_PREFERENCES))
        .getBoolean("/oxygen/app_manager/ui/msitetos/accepted", false));
  }

  @Test
  public void anInstalledAppGetsItsChannelGroupAndLosesItWhenRemoved() {
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    NotificationChannelGroupManager channels = (NotificationChannelGroupManager)
        ServiceLocator.get(app).getInstance(BindingKeys.notificationChannelGroupManager);
    installPreloaded("com.example.app");

    // refreshChannels reads the package manager at call time. With the package installed it
    // creates a group whose id is the package name, holding 8 channels; after removePackage the
    // same call deletes the group.
    channels.refreshChannels("com.example.app");
    assertEquals("com.example.app", notifications.getNotificationChannelGroup("com.example.app").getId());
    assertEquals(8, notifications.getNotificationChannels().stream()
        .filter(channel -> "com.example.app".equals(channel.getGroup())).count());

    shadowOf(app.getPackageManager()).removePackage("com.example.app");
    channels.refreshChannels("com.example.app");
    assertNull(notifications.getNotificationChannelGroup("com.example.app"));
  }

  @Test
  public void crossInstallAsksAndReturnsTheAcceptedPackageToItsCaller() {
    ActivityController<CrossInstallActivity> controller = Robolectric.buildActivity(
        CrossInstallActivity.class,
        new Intent().putExtra("main_package", "com.facebook.katana")
            .putExtra("cross_install_target", "com.facebook.orca"));
    // The caller is set on the activity before setup(), so it is already in place when onCreate
    // runs.
    shadowOf(controller.get()).setCallingActivity(
        new ComponentName("com.facebook.katana", "com.facebook.katana.Main"));
    CrossInstallActivity activity = controller.setup().get();
    // The question is shown as a dialog fragment, found by its tag.
    assertTrue(activity.getSupportFragmentManager()
        .findFragmentByTag("CrossInstallDialogFragment") != null);

    // Accepting puts the cross_install_target package into the result intent under
    // install_decision_for_activity_result and finishes the activity.
    activity.onToggled(true);
    assertEquals("com.facebook.orca", shadowOf(activity).getResultIntent()
        .getStringExtra("install_decision_for_activity_result"));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void disclaimerShowsOnlyToACallerSignedLikeThisApp() {
    // This app and one caller share a signature while the other caller gets a different one, so
    // the only difference between the two launches is whether the caller's signature matches this
    // app's.
    Signature ours = new Signature("0a0b0c");
    sign(app.getPackageName(), ours);
    installPreloaded("com.facebook.katana");
    sign("com.facebook.katana", ours);
    installPreloaded("com.example.other");
    sign("com.example.other", new Signature("0d0e0f"));

    FirstPartyDisclaimerActivity trusted = disclaimerFrom("com.facebook.katana");
    assertFalse(trusted.isFinishing());
    assertEquals("This app is made by the same company as App Manager. Learn more",
        ((TextView) trusted.findViewById(R.id.first_party_dialog_learn_more)).getText().toString());
    assertEquals("Close",
        ((TextView) trusted.findViewById(R.id.first_party_dialog_button)).getText().toString());

    assertTrue(disclaimerFrom("com.example.other").isFinishing());
  }

  /**
   * Every launch asks about the same package_name and only the calling package changes, so the
   * outcome follows the caller's signature alone.
   */
  private FirstPartyDisclaimerActivity disclaimerFrom(String caller) {
    ActivityController<FirstPartyDisclaimerActivity> controller = Robolectric.buildActivity(
        FirstPartyDisclaimerActivity.class,
        new Intent().putExtra("package_name", "com.facebook.katana"));
    shadowOf(controller.get()).setCallingPackage(caller);
    return controller.setup().get();
  }

  /**
   * Sets signingInfo on the PackageInfo that the shadow package manager itself stores, so the
   * package must already be known to it. The signatures field written by installPreloaded is left
   * as it was.
   */
  private void sign(String packageName, Signature signature) {
    SigningInfo signingInfo = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(new Signature[] {signature});
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName).signingInfo =
        signingInfo;
  }

  /** Read off the main thread, as the settings screen does. */
  private FirstPartySettings stored() throws Exception {
    // Loads through a one-off single-thread executor and blocks on get(), so the content-resolver
    // read runs on a worker thread while the test waits for its result.
    return Executors.newSingleThreadExecutor().submit(
        () -> FirstPartySettings.load(app.getContentResolver(), "com.facebook.katana")).get();
  }

  /**
   * Up to 50 rounds: idle the main looper so posted work runs, return once getPreferenceScreen is
   * set, otherwise sleep 100 ms. The casts expect preference 0 to be a category whose first child
   * is the auto-update switch.
   */
  private SwitchPreference awaitSwitch(SingleAppUpdateSettingsActivity activity) throws Exception {
    for (int i = 0; i < 50; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (activity.getPreferenceScreen() != null) {
        return (SwitchPreference)
            ((android.preference.PreferenceCategory) activity.getPreferenceScreen().getPreference(0))
                .getPreference(0);
      }
      Thread.sleep(100);
    }
    // After about 5 s with no screen the test fails here rather than later on a null.
    throw new AssertionError("settings never loaded");
  }

  /**
   * Leaves restricted mode with the user-intent exit mode, the same call the landing tests make to
   * accept the terms.
   */
  private void leaveRestrictedMode() {
    ((RestrictedModeController) ServiceLocator.get(app)
        .getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "test", null);
  }

  /**
   * Fakes a preloaded app: a system-flagged package with preloaded-stub metadata set to true,
   * version code 1 and the first signature of the first-party set, registered with the shadow
   * package manager.
   */
  private void installPreloaded(String packageName) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
    info.applicationInfo.metaData = new Bundle();
    info.applicationInfo.metaData.putBoolean("preloaded-stub", true);
    info.versionCode = 1;
    info.signatures = new Signature[] {SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next()};
    shadowOf(app.getPackageManager()).installPackage(info);
  }
}
