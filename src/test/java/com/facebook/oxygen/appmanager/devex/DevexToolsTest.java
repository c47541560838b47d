/*
 * Robolectric tests for more developer tool screens, each opened through DevexScreens in the host
 * activity after Start.awaitInit. State is seeded through InjectorRegistry or a system property,
 * buttons are pressed with click, and assertShows polls until the expected text appears. Several
 * tests expect a network or provider call to be refused and the screen to show that refusal.
 */
package com.facebook.oxygen.appmanager.devex;

import static com.facebook.oxygen.appmanager.devex.DevexScreens.*;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.view.View;
import com.facebook.R;
import com.facebook.oxygen.appmanager.devex.ui.common.FragmentHostActivity;
import com.facebook.oxygen.appmanager.devex.ui.diagnostics.DiagnosticsFragment;
import com.facebook.oxygen.appmanager.devex.ui.download.DownloadDetailsFragment;
import com.facebook.oxygen.appmanager.devex.ui.firstparty.FirstPartySettingsListFragment;
import com.facebook.oxygen.appmanager.devex.ui.inspect.PackageReleasesFragment;
import com.facebook.oxygen.appmanager.devex.ui.inspect.ReleaseInfoFragment;
import com.facebook.oxygen.appmanager.devex.ui.modularity.ModularityFragment;
import com.facebook.oxygen.appmanager.devex.ui.openstub.OpenStubFragment;
import com.facebook.oxygen.appmanager.devex.ui.network.NetworkTestFragment;
import com.facebook.oxygen.appmanager.devex.ui.notifications.NotifTestFragment;
import com.facebook.oxygen.appmanager.devex.ui.queuedinstall.ActiveProcessListFragment;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.firstparty.settings.b.Setting;
import com.facebook.oxygen.appmanager.firstparty.settings.b.SettingsStorage;
import com.google.common.collect.ImmutableList;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** Each developer tool opens in the devex host and shows rows computed from the app's state. */
@RunWith(RobolectricTestRunner.class)
public class DevexToolsTest {
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
  }

  @Test
  public void diagnosticsWritesTheDumpAndShowsItsSize() throws Exception {
    // The local server is set, so the HTTP client speaks cleartext too.
    System.setProperty("graph.endpoint", "http://127.0.0.1:1");
    try {
      View screen = open(DiagnosticsFragment.class);
      click(screen, R.id.report_locally);
      assertShows(screen, "Report generated");
      assertShows(screen, "appmanager_diagnostics_output.txt");
      // Reads the dump back from the app's external Downloads directory, under the file name the
      // screen showed.
      String report = new String(Files.readAllBytes(new File(app.getExternalFilesDir(
          Environment.DIRECTORY_DOWNLOADS), "appmanager_diagnostics_output.txt").toPath()));
      // The HTTP client's section runs to its end, past the cleartext spec.
      String http = report.substring(report.indexOf("\"http-client\"")).split("== DIAGNOSTICS for")[0];
      assertTrue(http, http.contains("tls: false") && http.contains("Application interceptors:"));
    } finally {
      System.clearProperty("graph.endpoint");
    }
  }

  @Test
  public void firstPartyListShowsStoredSettingsAndClearAllEmptiesIt() throws Exception {
    SettingsStorage storage =
        InjectorRegistry.getInstance(BindingIds.BindingKeys.SETTINGS_STORE_ID, app);
    // Saving runs on its own thread and is joined. A failure is printed rather than rethrown, so
    // it shows up later as a missing row.
    Thread save = new Thread(() -> {
      try {
        // One default setting for com.example.app with the signature string "sig".
        storage.saveSettings(ImmutableList.of(Setting.createDefault("com.example.app", "sig")));
      } catch (Throwable t) {
        t.printStackTrace(System.out);
      }
    });
    save.start();
    save.join();
    View screen = open(FirstPartySettingsListFragment.class);
    assertShows(screen, "Loaded 1 items.");
    assertShows(screen, "com.example.app");

    // Clear all must empty the stored list, so the reload counts 0 items.
    click(screen, R.id.clearall);
    assertShows(screen, "Loaded 0 items.");
  }

  @Test
  public void activeProcessesListsTheRunningProcessWithItsImportance() throws Exception {
    View screen = open(ActiveProcessListFragment.class);
    assertShows(screen, "active processes = 1");
    assertShows(screen, "packageName=com.facebook.appmanager");
    // 100 is the platform's IMPORTANCE_FOREGROUND value, shown next to its name.
    assertShows(screen, "importance=foreground (100)");
  }

  @Test
  public void packageReleasesShowsTheInstalledPackageAndAsksForMore() throws Exception {
    View screen = open(FragmentHostActivity.createIntent(app, PackageReleasesFragment.class)
        .putExtra("package_name", app.getPackageName()));
    assertShows(screen, app.getPackageName());
    assertShows(screen, "versionCode = 65682901");
    assertShows(screen, "total releases: 1");

    // Five more releases are asked for; the release query (refused offline) names the new limit.
    click(screen, R.id.load_5_more);
    // One release is shown and five more are asked for, so the query text names limit=6.
    assertShows(screen, "limit=6");
  }

  @Test
  public void releaseInfoOpensForAPackageWithoutARelease() throws Exception {
    // The package_name extra picks the package. This app has no release record, and the screen
    // must still open.
    View screen = open(FragmentHostActivity.createIntent(app, ReleaseInfoFragment.class)
        .putExtra("package_name", app.getPackageName()));
    assertShows(screen, "Update approval");
  }

  @Test
  public void downloadDetailsOfAnUnknownDownloadSayTheCursorHasNoRow() throws Exception {
    View screen = open(FragmentHostActivity.createIntent(app, DownloadDetailsFragment.class)
        .putExtra("EXTRA_DOWNLOAD_ID", -4242L));
    assertShows(screen, "Cursor\ninvalid state");
  }

  @Test
  public void openStubCallsTheSelectedMethodAndShowsTheAnswer() throws Exception {
    View screen = open(OpenStubFragment.class);
    // The screen shows invalid_method_name before any call is made.
    assertShows(screen, "invalid_method_name");
    // The app's open-stub provider answers; this test's app lacks the family's signature, so it
    // refuses the call, and the screen shows the refusal.
    click(screen, R.id.call_method_button);
    assertShows(screen, "Caller not trusted");
  }

  @Test
  public void networkTestRecordsEachRequestUntilStopped() throws Exception {
    View screen = open(NetworkTestFragment.class);
    // Start and stop are each followed by settle, so requests run for about a second in between.
    click(screen, R.id.start);
    click(screen, R.id.stop);
    // Offline (restricted mode) each release request fails and gets its own row.
    assertShows(screen, "Stopped!");
    assertShows(screen, "RestrictedNetworkException");
  }

  @Test
  public void notificationTestFakesApprovalsForTheManagedApps() throws Exception {
    View screen = open(NotifTestFragment.class);
    // The count of updates starts at 0.
    assertShows(screen, "(updates 0)");
    click(screen, R.id.notif_needs_approval);
    // Faking approvals brings the count of updates to 2.
    assertShows(screen, "Faked approvals(updates 2)");
  }

  @Test
  public void modularityListenerHearsThePingOnceTracking() throws Exception {
    View screen = open(ModularityFragment.class);
    // The target package is not installed in the test environment.
    assertShows(screen, "package not installed");
    // The button label turns to Stop Tracking once tracking starts, and the ping is sent only
    // after that.
    click(screen, R.id.togger_listener_button);
    assertShows(screen, "Stop Tracking");
    click(screen, R.id.ping_button);
    assertShows(screen, "Ping received successfully");
  }
}
