/*
 * Robolectric tests for a further set of developer tool screens, each opened through DevexScreens
 * in the host activity after Start.awaitInit. Tests seed state through objects fetched from
 * InjectorRegistry by binding key: shared preferences, the journal database, feature flags and the
 * experiment provider. They then assert on the text the screen shows. HostApkCertificates is
 * installed as a Robolectric shadow for the whole class. The installer tests either leave the
 * installer service unbound or bind its component to an InstallerService built in-process.
 */
package com.facebook.oxygen.appmanager.devex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.facebook.oxygen.appmanager.devex.DevexScreens.*;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.facebook.R;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.devex.ui.blacklist.BlacklistFragment;
import com.facebook.oxygen.appmanager.devex.ui.common.FragmentHostActivity;
import com.facebook.oxygen.appmanager.devex.ui.gatekeeper.GatekeeperListFragment;
import com.facebook.oxygen.appmanager.devex.ui.installer.InstallerFragment;
import com.facebook.oxygen.appmanager.devex.ui.journal.JournalListFragment;
import com.facebook.oxygen.appmanager.devex.ui.journal2.JournalDatabase;
import com.facebook.oxygen.appmanager.devex.ui.periodicwork.PeriodicWorkListFragment;
import com.facebook.oxygen.appmanager.devex.ui.preferences.PreferenceListFragment;
import com.facebook.oxygen.appmanager.devex.ui.qegroups.QeGroupListFragment;
import com.facebook.oxygen.appmanager.devex.ui.qegroups.QeGroupsFragment;
import com.facebook.oxygen.appmanager.devex.ui.restrictedmode.RestrictedModeStatusFragment;
import com.facebook.oxygen.appmanager.devex.ui.version.SdkInfoFragment;
import com.facebook.common.util.TriState;
import com.facebook.oxygen.appmanager.update.core.HostApkCertificates;
import com.facebook.oxygen.appmanager.update.core.InstallPathTest;
import com.facebook.oxygen.installer.InstallerService;
import com.facebook.oxygen.preloads.sdk.installer.contract.InstallerContract;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.api.manager.Authority;
import com.google.common.io.Resources;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import start.Start;

/** The second half of the developer tools, each opened in the devex host over the app's state. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostApkCertificates.class)
public class DevexToolsBTest {
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
  }

  @Test
  public void gatekeeperOverrideIsStoredAndShownAgain() throws Exception {
    View screen = open(GatekeeperListFragment.class);
    // Waits for the list to fill before touching its first row.
    assertShows(screen, "Current:");
    ListView list = screen.findViewById(R.id.list);
    // Overrides the first gatekeeper in the list to yes. The row then shows both the effective
    // value and the raw tri-state.
    list.getChildAt(0).findViewById(R.id.override_yes).performClick();
    settle();
    assertShows(screen, "Current: true (overridden)\nRaw: YES");
  }

  @Test
  public void preferencesListShowsStoredValues() throws Exception {
    SharedPreferences prefs =
        InjectorRegistry.getInstance(BindingIds.BindingKeys.SHARED_PREFERENCES, app);
    // commit() writes synchronously, so the value is stored before the screen loads.
    prefs.edit().putString("/appmanager/devex/test", "stored").commit();
    View screen = open(PreferenceListFragment.class);
    assertShows(screen, "/appmanager/devex/test\nstored");
  }

  @Test
  public void periodicWorkListsTheRegisteredTasks() throws Exception {
    View screen = open(PeriodicWorkListFragment.class);
    // Both task names must appear, and each assertShows polls on its own.
    assertShows(screen, "ConnectivityBound");
    assertShows(screen, "BatteryBound");
  }

  @Test
  public void restrictedModeStatusReadsTheStatusFile() throws Exception {
    View screen = open(RestrictedModeStatusFragment.class);
    // The expected text is the screen's wording for a missing status file.
    assertShows(screen, "< file is missing>");
  }

  @Test
  public void journalListsStoredEvents() throws Exception {
    ContentValues row = new ContentValues();
    row.put("event", "install_done");
    row.put("timestamp", 0L);
    row.put("data", "com.example.app");
    JournalDatabase db = InjectorRegistry.getInstance(BindingIds.BindingKeys.JOURNAL_DATABASE_ID, app);
    // The insert runs on its own thread and is joined, so the row is stored before the screen
    // opens.
    Thread writer = new Thread(() -> db.getDatabase().insert("journal", null, row));
    writer.start();
    writer.join();
    View screen = open(JournalListFragment.class);
    // The one inserted row must show up as a text line "1".
    assertShows(screen, "1\n");
    assertShows(screen, "install_done");
  }

  @Test
  public void sdkInfoShowsThisAppManagerAndTheMissingInstaller() throws Exception {
    View screen = open(SdkInfoFragment.class);
    // With no installer package in the test environment, the SDK info reports NO_INSTALLER.
    assertShows(screen, "NO_INSTALLER");
    assertShows(screen, "Package: " + app.getPackageName());
  }

  @Test
  public void blacklistStoresAnAddedEntryAndListsIt() throws Exception {
    FeatureFlags gatekeepers =
        InjectorRegistry.getInstance(BindingIds.BindingKeys.FEATURE_FLAGS, app);
    // Forces the appmanager_update_blacklist flag to YES before the screen opens.
    gatekeepers.setOverride("appmanager_update_blacklist", TriState.YES);
    View screen = open(BlacklistFragment.class);
    screen.findViewById(R.id.add).performClick();
    // The add button opens an AlertDialog with package and version fields, and its positive button
    // submits the entry.
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) dialog.findViewById(R.id.blacklist_package_name)).setText("com.example.app");
    ((EditText) dialog.findViewById(R.id.blacklist_version_code)).setText("42");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Version 42 is shown as v42, and an entry added by hand carries the reason UNKNOWN.
    assertShows(screen, "com.example.app\nv42\nReason: UNKNOWN");
  }

  @Test
  public void installerListsThisAppAndReportsTheInstallAttempt() throws Exception {
    View screen = open(InstallerFragment.class);
    // Starts with a counter of 0 and this app listed as a package row.
    assertShows(screen, "counter: 0");
    assertShows(screen, app.getPackageName());
    ((ListView) screen.findViewById(R.id.packages)).getChildAt(0)
        .findViewById(R.id.install).performClick();
    // No installer app serves the bind intent here.
    assertShows(screen, "Failed to install");
  }

  @Test
  public void installerServiceInstallsTheRowsApkAndReportsItsStatus() throws Exception {
    // The row's APK is a signed release, whose certificate the system reads.
    File apk = File.createTempFile("row", ".apk");
    // Copies a signed test APK from InstallPathTest's resources into a temp file, then points this
    // app's publicSourceDir at it, so the row's install uses that file.
    Files.write(apk.toPath(), Resources.toByteArray(Resources.getResource(InstallPathTest.class, "app-2.apk")));
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.publicSourceDir = apk.getPath();
    View screen = openInstallerWithInstallerApp();
    ((ListView) screen.findViewById(R.id.packages)).getChildAt(0)
        .findViewById(R.id.install).performClick();
    // The status line names the file path and the SUCCESS result.
    assertShows(screen, "Installed " + apk.getPath() + ": SUCCESS");
  }

  @Test
  public void installerServiceReportsAMissingApk() throws Exception {
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.publicSourceDir = "/missing/base.apk";
    View screen = openInstallerWithInstallerApp();
    ((ListView) screen.findViewById(R.id.packages)).getChildAt(0)
        .findViewById(R.id.install).performClick();
    assertShows(screen, "Installed /missing/base.apk: ILLEGAL_ARGUMENT_ERROR\njava.io.FileNotFoundException");
  }

  /** The installer screen on a device whose installer app serves its bound service. */
  private View openInstallerWithInstallerApp() throws Exception {
    // Any bindService to the installer contract's component gets this binder, taken from a service
    // that is built and created in-process.
    shadowOf(app).setComponentNameAndServiceForBindService(InstallerContract.getServiceComponent(),
        Robolectric.buildService(InstallerService.class).create().get().onBind(null));
    return open(InstallerFragment.class);
  }

  @Test
  public void qeGroupTapOverridesTheExperiment() throws Exception {
    QuickExperimentProvider qe =
        InjectorRegistry.getInstance(BindingIds.BindingKeys.QUICK_EXPERIMENT_PROVIDER, app);
    // Assigns the group control and overrides it with test, so the experiments list shows the
    // override.
    qe.put(Authority.ASSIGNED, "devex_exp", "control");
    qe.put(Authority.OVERRIDE, "devex_exp", "test");
    assertShows(open(QeGroupsFragment.class), "devex_exp: test");

    View groups = open(FragmentHostActivity.createIntent(app, QeGroupListFragment.class)
        .putExtra("experiment_name_param", "devex_exp"));
    assertShows(groups, "control (server group)");
    assertShows(groups, "test (client override)");
    ((ListView) groups.findViewById(R.id.list)).getChildAt(0).performClick();
    assertEquals("control", qe.getValue(Authority.OVERRIDE, "devex_exp"));
  }
}
