/*
 * Integration tests of the update check against a LocalGraphServer that is started once for the
 * class. The server is fed from files in a temporary directory: a managed-app list, gatekeepers
 * and experiment assignments. Its URL reaches the app through the graph.endpoint system property.
 * Each test marks the device provisioned, installs a package named in the managed list, runs
 * runUpdateNow and waits up to 30 seconds for the result. It then reads the outcome back from
 * components looked up in InjectorRegistry.
 */
package com.facebook.oxygen.appmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.localgraph.LocalGraphServer;
import com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore;
import com.facebook.oxygen.appmanager.scheduler.a.SchedulerStateStore;
import com.facebook.oxygen.appmanager.scheduler.schedulers.UpdateUseCase.UpdateResult;
import com.facebook.oxygen.appmanager.scheduler.schedulers.jobscheduler.JobSchedulerScheduler;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.appmanager.ui.experiments.PollingFlags;
import com.facebook.oxygen.common.qe.QeManager;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.oxygen.appmanager.ui.msitetos.MSiteTosHandlerActivity;
import com.facebook.oxygen.appmanager.webinstall.WebInstallContract;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.qe.api.manager.Authority;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/**
 * The scheduler's update check: outside setup and restricted mode it runs the whole update cycle
 * against the server (taking over the device contract's managed apps) and records it; in
 * restricted mode it is skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCycleTest {
  /**
   * Static, because one server is shared by every test in the class and is started and stopped
   * once.
   */
  private static LocalGraphServer server;
  private Application app;
  private SchedulerStateStore state;
  private JobSchedulerScheduler scheduler;

  @BeforeClass
  public static void startServer() throws Exception {
    // These files are the server's data. Each gatekeepers line is a name=value pair. Each
    // experiments line gives an experiment name, its group after '=', and its parameters after
    // '/'. The first experiments line sets group test and POLL_INTERVAL_SEC=3600, which the first
    // test reads back.
    File dir = Files.createTempDirectory("apks").toFile();
    Files.write(new File(dir, "managed_apps").toPath(), "com.facebook.lite\n".getBytes());
    Files.write(new File(dir, "gatekeepers").toPath(), ("appmanager_update_success_notifications=1\nappmanager_third_party_updates_switch=1\n"
        + "appmanager_enable_catalyst=1\n").getBytes());
    Files.write(new File(dir, "experiments").toPath(),
        ("appmanager_shortcut_ab_test=test/POLL_INTERVAL_SEC=3600\n"
        + "sessionless__appmanager_web_install_experiment=on/WEB_INSTALL_ROLLOUT=1,"
        + "ANDROID_INSTALL_ROLLOUT=1,APP_LINK_ROLLOUT=1\n"
        + "sessionless__appmanager_msite_tos_experiment=on/msiteTosRequired=1\n").getBytes());
    server = new LocalGraphServer(dir, 0).start();
    // Set before any test runs so the app talks to this server. stopServer clears it so later test
    // classes do not inherit it.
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
    // Marks the device as provisioned, taking it out of setup; the check runs only outside setup.
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
    PackageInfo lite = new PackageInfo();
    lite.packageName = "com.facebook.lite";
    // This signature is what the takeover of managed apps records for com.facebook.lite.
    lite.signatures = new Signature[] {new Signature("0102")};
    shadowOf(app.getPackageManager()).installPackage(lite);
    // Looked up after awaitInit, so the registry hands back the started app's instances.
    state = InjectorRegistry.getInstance(BindingKeys.SCHEDULER_STATE_STORE, app);
    scheduler = InjectorRegistry.getInstance(BindingKeys.JOB_SCHEDULER_SCHEDULER, app);
  }

  @Test
  public void aCheckRunsTheCycleAgainstTheServerAndRecordsIt() throws Exception {
    ((RestrictedModeController) InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");

    // Leaving restricted mode by user intent first is what lets the full cycle run. The 30-second
    // bound stops a stuck cycle from hanging the test run.
    assertEquals(UpdateResult.SUCCESS, scheduler.runUpdateNow().get(30, TimeUnit.SECONDS));

    // A successful cycle leaves the failure count at zero and stamps the last-check time.
    assertEquals(0, state.getFailureCount());
    assertTrue(state.getLastChecked() > 0);
    // The contract's managed apps were taken over, with the installed app's signature.
    FirstPartyAppStore store = InjectorRegistry.getInstance(BindingKeys.FIRST_PARTY_APP_STORE, app);
    // isManaged is run on a separate single-thread executor and its result is joined, so the call
    // does not run on the test thread.
    assertTrue(Executors.newSingleThreadExecutor()
        .submit(() -> store.isManaged("com.facebook.lite")).get());
    // The server's gatekeepers and experiment assignments were taken.
    assertTrue(((FeatureFlags) InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app))
        .isEnabled("appmanager_update_success_notifications"));
    // The download manager's gatekeepers are declared too, so the server turns Catalyst on.
    assertTrue(((FeatureFlags) InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app))
        .isEnabled("appmanager_enable_catalyst"));
    // A gatekeeper that a flag supplier declares: the third-party settings switch takes a value.
    ContentValues on = new ContentValues();
    // The update returns the number of rows changed. A result of 1 shows the switch took the
    // value, which relies on appmanager_third_party_updates_switch being served as 1.
    on.put("auto_updates_enabled", 1);
    assertEquals(1, app.getContentResolver().update(
        Uri.parse("content://com.facebook.appmanager.thirdparty.settings/auto_updates_enabled"), on, null, null));
    // Both values come from the first experiments line: group test and POLL_INTERVAL_SEC=3600.
    assertEquals("test", ((QeManager) InjectorRegistry.getInstance(BindingKeys.QE_MANAGER_ID, app))
        .getGroup(Authority.EFFECTIVE, "appmanager_shortcut_ab_test"));
    assertEquals(3600, ((PollingFlags) InjectorRegistry.getInstance(BindingKeys.POLLING_FLAGS, app))
        .getPollIntervalSec());
  }

  @Test
  public void theCycleHandsTheChangedExperimentsToTheirListeners() throws Exception {
    ((RestrictedModeController) InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");

    assertEquals(UpdateResult.SUCCESS, scheduler.runUpdateNow().get(30, TimeUnit.SECONDS));

    // The web install experiment turns the v1 deep link, v1 app link and v2 app link screens on.
    PackageManager pm = app.getPackageManager();
    // Each screen is checked on its own, with its name as the failure message. They are expected
    // on because the web-install line sets each of its rollout parameters to 1.
    for (String screen : new String[] {WebInstallContract.deepLinkActivity,
        WebInstallContract.appLinkActivity, WebInstallContract.appLinkActivityV2}) {
      assertEquals(screen, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
          pm.getComponentEnabledSetting(new ComponentName(app, screen)));
    }
    // The m-site ToS experiment turns its screen on, which a browser's link then opens.
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.facebook.com/jrdr/am/tos?id=1"))
        .addCategory(Intent.CATEGORY_BROWSABLE);
    // MATCH_DEFAULT_ONLY matches only activities that take the default category, as a browsable
    // view link is resolved.
    assertEquals(MSiteTosHandlerActivity.class.getName(),
        pm.resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
  }

  @Test
  public void inRestrictedModeTheCheckIsSkipped() throws Exception {
    // Restricted mode is left as startup set it, so the result is SKIPPED.
    assertEquals(UpdateResult.SKIPPED, scheduler.runUpdateNow().get(30, TimeUnit.SECONDS));

    // Even a skipped check stamps the last-check time.
    assertTrue(state.getLastChecked() > 0);
  }
}
