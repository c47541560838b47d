/*
 * Exercises the web install entry screens and WebInstallManager through the app's injector. A
 * LocalGraphServer on a temp directory stands behind the graph.endpoint property for the whole
 * class. The directory holds an APK file for com.example.web and an app_names file that names it
 * Example Web. Most tests go through open(), which launches a screen on a VIEW link and waits for
 * the one activity it starts, and install() adds enabled packages at chosen versions.
 */
package com.facebook.oxygen.appmanager.webinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.facebook.R;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.util.TriState;
import com.facebook.inject.InjectorRegistry;
import com.facebook.localgraph.LocalGraphServer;
import com.facebook.oxygen.appmanager.ui.landing.StubInstallActivity;
import com.facebook.oxygen.appmanager.ui.views.GlyphButton;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.api.manager.Authority;
import com.facebook.qe.params.ExperimentParams;
import java.io.File;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** Web install links (v1, v2 and the V3 variants) and the manager behind them, through the app's wiring. */
@RunWith(RobolectricTestRunner.class)
public class WebInstallTest {
  /**
   * Fallback URL passed in deep links; the screen is expected to open it unchanged when no release
   * is shown.
   */
  private static final String PLAY = "https://play.google.com/store/apps/details?id=com.example.web";
  private static LocalGraphServer server;
  private Application app;

  @BeforeClass
  public static void startServer() throws Exception {
    File apks = Files.createTempDirectory("apks").toFile();
    // The file name joins the package and the number 5; its contents are just placeholder bytes.
    Files.write(new File(apks, "com.example.web-5.apk").toPath(), "apk".getBytes());
    // Maps com.example.web to the label the install sheet title shows.
    Files.write(new File(apks, "app_names").toPath(), "com.example.web=Example Web\n".getBytes());
    // Port 0 lets the server pick a free port, and getUrl reports the address it chose.
    server = new LocalGraphServer(apks, 0).start();
    // Set before any test runs, so the app's graph requests go to the local server.
    System.setProperty("graph.endpoint", server.getUrl());
  }

  @AfterClass
  public static void stopServer() {
    // Cleared before stopping, so nothing after this class reaches a dead server.
    System.clearProperty("graph.endpoint");
    server.stop();
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    // Every test starts with the store package installed at version 1.
    install("com.android.vending", 1);
  }

  @Test
  public void eachV3VariantStartsTheStubInstallerForItsPackageOrGoesToThePlayStore() throws Exception {
    // Each row is a screen-name prefix and the package its screens install.
    String[][] variants = {
        {"FB4A", "com.facebook.katana"}, {"Fblite", "com.facebook.lite"},
        {"Iglite", "com.instagram.lite"}, {"Instagram", "com.instagram.android"},
        {"Messenger", "com.facebook.orca"}, {"Threads", "com.instagram.barcelona"}};
    for (String[] variant : variants) {
      // The empty kind gives the base screen, so FB4A with "" opens FB4AWebInstallActivity and
      // with Restricted opens FB4ARestrictedWebInstallActivity.
      for (String kind : new String[] {"", "LoggedOut", "Restricted"}) {
        Intent started = open(variant[0] + kind + "WebInstallActivity",
            "https://m.social.example/appwebinstall?link_source=entry_point_1&tos_design=v2");
        // The logged-out screens with an entry point gate refuse while the gate is off.
        if (kind.equals("LoggedOut") && !variant[0].equals("Iglite") && !variant[0].equals("Threads")) {
          assertEquals("market://details?id=" + variant[1] + "&referrer=Web%20Install%20Control%20Group",
              started.getDataString());
        } else {
          // The link's link_source comes back as the referrer extra and its tos_design as
          // tos_ui_design.
          assertEquals(StubInstallActivity.class.getName(), started.getComponent().getClassName());
          assertEquals(variant[1], started.getStringExtra("package_name"));
          assertEquals("entry_point_1", started.getStringExtra("referrer"));
          assertEquals("v2", started.getStringExtra("tos_ui_design"));
        }
      }
    }
  }

  @Test
  public void anInstalledAppIsOpenedInsteadOfInstalled() throws Exception {
    // The app is installed at version 300 and given a launcher activity, so the screen has
    // something to launch.
    install("com.facebook.katana", 300);
    ComponentName launcher = new ComponentName("com.facebook.katana", "com.facebook.katana.Main");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

    Intent started = open("FB4AWebInstallActivity", "https://m.social.example/appwebinstall");
    assertEquals(launcher, started.getComponent());
    // The flags must match exactly; any extra flag fails the check.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, started.getFlags());
  }

  @Test
  public void clickLinkOfAFamilyAppStartsTheStubInstallerWithItsSsoReferrer() throws Exception {
    // referrer_params%5Blink_source%5D is referrer_params[link_source] URL-encoded. Its value feed
    // is the referrer the stub installer must receive.
    String redirect = "https://m.social.example/get?id=com.facebook.orca&upsell_id=u1&impression_id=i9"
        + "&referrer_params%5Blink_source%5D=feed";
    // The redirect is encoded into redir_url, so the screen has to decode it to find the package.
    Intent started = open("WebInstallActivityV2",
        "https://m.social.example/click.php?redir_url=" + Uri.encode(redirect));
    assertEquals(StubInstallActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("com.facebook.orca", started.getStringExtra("package_name"));
    assertEquals("feed", started.getStringExtra("referrer"));
    // upsell_id and impression_id come back renamed with an app_growth_ prefix, joined with &.
    assertEquals("app_growth_upsell_id=u1&app_growth_impression_id=i9",
        started.getStringExtra("sso_referrer"));

    // Another app's package is not installed from a click link: its page opens instead.
    String other = "https://m.social.example/click.php?redir_url="
        + Uri.encode("https://m.social.example/get?id=com.example.web");
    // For com.example.web the started intent carries the click link itself.
    assertEquals(other, open("WebInstallActivityV2", other).getDataString());

    // An installed app's link passes the link check and opens.
    install("com.facebook.orca", 300);
    String link = "https://m.social.example/click.php?redir_url=" + Uri.encode(redirect);
    // Once Messenger is installed, the same click link is opened as a view of itself rather than
    // installed.
    assertEquals(link, open("WebInstallActivityV2", link).getDataString());
  }

  @Test
  public void deepLinkShowsTheInstallSheetOfAnOfferedReleaseElseOpensTheFallbackUrl() throws Exception {
    ((RestrictedModeController) InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
    // The device is in the web install experiment's test group, which gets the install flow.
    ((QuickExperimentProvider) InjectorRegistry.getInstance(BindingKeys.QUICK_EXPERIMENT_PROVIDER, app))
        .put(Authority.OVERRIDE, ExperimentParams.STUB_ROLLOUT, true);
    // A deep link with a token for the package the local server serves.
    WebInstallActivity sheet = Robolectric.buildActivity(WebInstallActivity.class, new Intent(Intent.ACTION_VIEW,
        Uri.parse("appmanager://webinstall?package_name=com.example.web&token=t1"))).setup().get();
    View stubSheet = sheet.findViewById(R.id.stub_sheet);
    // Polls up to 200 × 20 ms = 4 s, idling the main looper each time so UI updates posted from
    // background work run.
    for (int i = 0; i < 200 && stubSheet.getVisibility() != View.VISIBLE; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertEquals(View.VISIBLE, stubSheet.getVisibility());
    // The title is built from the app_names label.
    assertEquals("Install Example Web", ((TextView) sheet.findViewById(R.id.sheet_title)).getText().toString());
    assertEquals("Install", ((GlyphButton) sheet.findViewById(R.id.app_install_button)).getText().toString());

    // com.example.none has no file on the server, so the screen opens the decoded fallback URL.
    Intent started = open("WebInstallActivity", "appmanager://webinstall?package_name=com.example.none"
        + "&token=t1&fallback=" + Uri.encode(PLAY));
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(PLAY, started.getDataString());

    // Without a token (and legacy mode off) the release is not even looked up.
    started = open("WebInstallActivity", "appmanager://webinstall?package_name=com.example.web"
        + "&fallback=" + Uri.encode(PLAY));
    assertEquals(PLAY, started.getDataString());
  }

  @Test
  public void managerKeepsAppLinksOffAndStoresWhy() {
    // Facebook is installed at version 300 and Messenger at version 1.
    install("com.facebook.katana", 300);
    install("com.facebook.orca", 1);
    WebInstallManager manager = InjectorRegistry.getInstance(BindingKeys.WEB_INSTALL_MANAGER, app);
    // Recomputes each app-link activity's enabled state and stores the reason, which
    // getEnabledReason then reads by class name.
    manager.refreshAll();
    String fb4a = "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkFB4AActivity";
    String messenger = "com.facebook.oxygen.appmanager.webinstall.WebInstallAppLinkMessengerActivity";
    assertEquals("app_installed", manager.getEnabledReason(fb4a));
    assertEquals("kill_switch", manager.getEnabledReason(messenger));

    // Turning the Messenger gatekeeper on re-checks its activities: the stub is not a preload here.
    FeatureFlags gatekeepers = InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app);
    // Flipping the gatekeeper triggers a re-check, which the next line lets run on the main
    // looper.
    gatekeepers.setOverride("appmanager_messenger_web_install_gk", TriState.YES);
    shadowOf(Looper.getMainLooper()).idle();
    // The reason changes from kill_switch to cant_install once the gate is on.
    assertEquals("cant_install", manager.getEnabledReason(messenger));
  }

  /** Opens the screen on the link and returns what it started; it is finished by then. */
  private Intent open(String screen, String link) throws Exception {
    // Screens are resolved by simple class name inside the webinstall package, and the name must
    // name an Activity.
    Class<? extends Activity> type =
        Class.forName("com.facebook.oxygen.appmanager.webinstall." + screen).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(type, new Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        .setup().get();
    // Polls up to 100 × 20 ms = 2 s. peekNextStartedActivity leaves the intent in place for the
    // read below.
    for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    // getNextStartedActivity consumes the intent, so the null check that follows proves only one
    // activity was started.
    Intent started = shadowOf(app).getNextStartedActivity();
    assertTrue(screen, activity.isFinishing());
    assertNull(shadowOf(app).getNextStartedActivity());
    return started;
  }

  private void install(String packageName, int versionCode) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.versionCode = versionCode;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    // Marked enabled because the tests install these packages as present, usable apps.
    info.applicationInfo.enabled = true;
    shadowOf(app.getPackageManager()).installPackage(info);
  }
}
