/*
 * Tests of the shortcut creation service, run through Robolectric's intent-service controller
 * rather than through the system. request() builds a create_shortcut intent for a package and
 * handles it synchronously. setting() writes the preference that allows shortcuts. The first test
 * installs a stub with a launcher activity and checks that only a request made after the setting
 * is on pins a shortcut. The second uses an absent package and waits for the crash reporter to
 * receive a soft error.
 */
package com.facebook.oxygen.appmanager.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import com.facebook.acra.CrashReportData;
import com.facebook.acra.ErrorReporter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** A stub gets its home-screen shortcut on its second request, once the setting allows it. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutCreationServiceTest {
  /**
   * Serves as both the installed package name and the expected shortcut id.
   */
  private static final String STUB = "com.example.stub";
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
  }

  @Test
  public void aStubIsRecordedThenGetsItsShortcut() {
    installStub();
    ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);

    request(STUB);
    // The first request, made while the setting is off, pins nothing.
    assertTrue(shortcuts.getPinnedShortcuts().isEmpty());

    setting(true);
    request(STUB);
    List<ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
    assertEquals(1, pinned.size());
    // The pinned shortcut's id is the package name and its label is the app label set in
    // installStub.
    assertEquals(STUB, pinned.get(0).getId());
    assertEquals("Stub", pinned.get(0).getShortLabel().toString());
  }

  @Test
  public void aMissingPackageIsReportedAndNotRecorded() throws Exception {
    List<CrashReportData> reports = new CopyOnWriteArrayList<>();
    // The polling loop below waits for delivery, so reports go into a list that tolerates writes
    // from another thread.
    ErrorReporter.getInstance().setReportSender(reports::add);
    setting(true);

    request("com.example.absent");
    // Requested twice, matching the second-request rule, so the missing package is hit at the
    // point a shortcut would be made.
    request("com.example.absent");

    assertTrue(app.getSystemService(ShortcutManager.class).getPinnedShortcuts().isEmpty());
    // Polls up to 100 times at 20 ms each, about two seconds in all, until a report arrives.
    for (int i = 0; i < 100 && reports.isEmpty(); i++) {
      Thread.sleep(20);
    }
    // The first report's soft_error_category names the missing-package case.
    assertEquals("SHORTCUT_MISSING_PACKAGE", reports.get(0).get("soft_error_category"));
  }

  private void request(String packageName) {
    Intent intent = new Intent(app, ShortcutCreationService.class)
        .setAction("create_shortcut").putExtra("package_name", packageName);
    // handleIntent runs the service's handling on the test thread, so its effects are visible as
    // soon as this call returns.
    Robolectric.buildIntentService(ShortcutCreationService.class, intent).create().handleIntent();
  }

  private void setting(boolean create) {
    // commit() writes synchronously, so the next request reads the new value.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean("/oxygen/app_manager/shortcut/create_shortcuts_play", create).commit();
  }

  /** A preloaded stub: "preloaded-stub" metadata, version 1, a launcher activity. */
  private void installStub() {
    PackageInfo stub = new PackageInfo();
    stub.packageName = STUB;
    stub.versionCode = 1;
    stub.applicationInfo = new ApplicationInfo();
    stub.applicationInfo.packageName = STUB;
    stub.applicationInfo.nonLocalizedLabel = "Stub";
    stub.applicationInfo.metaData = new Bundle();
    stub.applicationInfo.metaData.putBoolean("preloaded-stub", true);
    shadowOf(app.getPackageManager()).installPackage(stub);
    // The launcher filter on the .Main activity makes the stub resolvable for ACTION_MAIN with
    // CATEGORY_LAUNCHER.
    ComponentName main = new ComponentName(STUB, STUB + ".Main");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
  }
}
