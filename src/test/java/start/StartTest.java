/*
 * Drives the inherited run as a command line would, with steps chained by "--then", while standard
 * output is captured; each test then checks the printed text or the app's state read from
 * InjectorRegistry. The helper start(String...) swaps System.out for a buffer around one run and
 * returns what was printed. The inherited fields and helpers (shown, installStub) carry the run's
 * results and setup between steps.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.webinstall.WebInstallManager;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs run from the start as a user or another app makes them, on the start's device. */
public class StartTest extends Start {
  /** Runs the steps as ./start does; returns what it printed. */
  private static String start(String... argv) throws Exception {
    // The real stream is kept so the finally block can restore it even when run throws; otherwise
    // later tests would print into a dead buffer.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Auto-flush is on, so every println reaches the buffer before toString reads it.
    System.setOut(new PrintStream(printed, true));
    try {
      run(argv);
    } finally {
      System.setOut(out);
    }
    return printed.toString();
  }

  /**
   * With an empty body, nothing beyond the argument arrays given to run is exercised by these
   * tests.
   */
  @Override
  public void start() {
    // Only the jobs below run here.
  }

  @Test
  public void aRowBelowTheDevHubsFirstScreenOpensItsSubsystemsChoice() throws Exception {
    String printed = start("activity", ".devex.ui.about.AboutActivity", "--then", "click", "Subsystems",
        "--then", "click", "Toggle between Schedulers");

    // The match is exact, two-space indents and newlines included, so reordering or renaming a
    // choice fails this test.
    assertTrue(printed, printed.contains("dialog:\n  Auto (default)\n  Force AlarmManager\n  Cancel\n"));
  }

  @Test
  public void theAboutScreensOverflowMenuChecksForUpdatesWithAToast() throws Exception {
    String printed = start("activity", ".ui.about.AboutActivity", "--then", "click", "More options",
        "--then", "click", "Check for updates");

    assertTrue(printed, printed.contains("menu:\n  Check for updates\n  Terms of Service\n"));
    assertTrue(printed, printed.contains("toast: Checking for updates\n"));
  }

  @Test
  public void theDevHubsReleasesRowOpensThePackagesScreen() throws Exception {
    start("activity", ".devex.ui.about.AboutActivity", "--then", "click", "Releases");

    // The inherited field shown holds the screen the last step opened; the Releases row is
    // expected to host PackagesFragment through the fragment_class extra.
    assertEquals("com.facebook.oxygen.appmanager.devex.ui.inspect.PackagesFragment",
        shown.getIntent().getStringExtra("fragment_class"));
  }

  @Test
  public void onlyTheDeviceOwnerAppsProvisioningBroadcastIsTaken() throws Exception {
    // An unknown caller without the device-owner flag must be refused, and the message names both
    // the receiver and the permission it requires.
    String printed = start("broadcast", "com.facebook.oxygen.appmanager.PROVISIONING",
        "--caller", "com.example.unknown");

    assertTrue(printed, printed.contains("refused: com.facebook.oxygen.appmanager.provisioning."
        + "DeviceOwnerProvisioningCompleteReceiver requires com.facebook.oxygen.deviceowner.permission.PROVISIONING"));
    // The same broadcast, now from the device-owner package with --device-owner, must pass;
    // checking for the absence of "refused" covers every refusal form.
    printed = start("broadcast", "com.facebook.oxygen.appmanager.PROVISIONING", "--device-owner",
        "--caller", "com.facebook.oxygen.deviceowner");
    assertFalse(printed, printed.contains("refused"));
  }

  @Test
  public void aDaysWaitMovesTheAppsClockAndRunsTheDueJobs() throws Exception {
    Clock clock = InjectorRegistry.getInstance(BindingIds.BindingKeys.CLOCK, RuntimeEnvironment.getApplication());
    long before = clock.now();
    String printed = start("wait", "25h");

    // 25h is 25 × 3,600,000 = 90,000,000 ms; exact equality means the wait moves the injected
    // clock by precisely that much.
    assertEquals(before + 25 * 3600_000L, clock.now());
    // The trailing space keeps a longer id that starts with 3000 from matching.
    assertTrue(printed, printed.contains("job: 3000 "));
  }

  @Test
  public void aForceSyncRequestsAlarmReachesItsFilterlessReceiverAndRunsTheSync() throws Exception {
    // force_max_delay is 3,600,000 ms, one hour, so the one-day wait chained with --then passes
    // the request's latest run time.
    start("call", "content://com.facebook.appmanager.firstparty.settings", "force_sync_check",
        "--extra", "request_id=r1", "--el", "force_max_delay=3600000", "--stub", "com.facebook.orca",
        "--caller", "com.facebook.orca", "--then", "wait", "1d");

    // The worker marks the delayed request as run.
    SharedPreferences prefs = InjectorRegistry.getInstance(BindingIds.BindingKeys.SHARED_PREFERENCES, RuntimeEnvironment.getApplication());
    // The stored request id shows the sync ran for r1, and the missing delayed key shows the
    // pending marker was cleared.
    assertEquals("r1", prefs.getString("/oxygen/app_manager/firstpartysettings/force_sync_requestid", null));
    assertFalse(prefs.contains("/oxygen/app_manager/firstpartysettings/force_sync_execution_delayed"));
  }

  @Test
  public void aDisabledScreenIsRefused() throws Exception {
    String printed = start("activity", ".ui.msitetos.MSiteTosHandlerActivity");

    assertTrue(printed, printed.contains("refused: com.facebook.oxygen.appmanager.ui.msitetos.MSiteTosHandlerActivity is disabled"));
  }

  @Test
  public void aLinkOpensTheEnabledLinkActivityThatTakesIt() throws Exception {
    String[] link = {"activity", "--action", "android.intent.action.VIEW", "--category", "android.intent.category.BROWSABLE",
        "--data", "https://m.social.example/appwebinstall/sociallite/rmloggedin"};
    // The same link array is reused, so the only difference between the two runs is the stub
    // install and the manager run in between.
    String printed = start(link);
    assertTrue(printed, printed.contains("refused: no activity takes"));

    // The web install manager enables the link activity of a stub.
    installStub("com.facebook.lite");
    ((WebInstallManager) InjectorRegistry.getInstance(BindingIds.BindingKeys.WEB_INSTALL_MANAGER,
        RuntimeEnvironment.getApplication())).run();
    printed = start(link);
    // After the web install manager runs, the link resolves to StubInstallActivity instead of
    // being refused.
    assertTrue(printed, printed.contains("screen com.facebook.oxygen.appmanager.ui.landing.StubInstallActivity"));
  }

  @Test
  public void checkOwnershipNamesThePlayStoreThatOwnsTheCallersUpdates() throws Exception {
    String printed = start("call", "content://com.facebook.appmanager.updateownership", "check_ownership",
        "--tos", "accepted", "--stub", "com.facebook.lite",
        "--update-owner", "com.facebook.lite=com.android.vending", "--caller", "com.facebook.lite");

    // With terms accepted and the update owner mapped to com.android.vending, the reply names that
    // package and says ownership is needed.
    assertTrue(printed, printed.contains("app_update_owner_package_name=com.android.vending"));
    assertTrue(printed, printed.contains("update_ownership_needed=true"));
  }
}
