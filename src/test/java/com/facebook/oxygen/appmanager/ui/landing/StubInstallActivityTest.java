/*
 * Robolectric tests for StubInstallActivity with QueuedWorkScheduler registered as a Robolectric
 * shadow, so tests read its queued work list and drive it with runAll. A LocalGraphServer started
 * once per class serves a temporary directory holding a three-byte file named for version 7 of the
 * lite package; its URL goes into graph.endpoint. One test points that property at an unreachable
 * address and restores it afterwards. Tests fake preloaded stubs with installStub, leave
 * restricted mode with acceptTos, open the screen with 40 idles, and then poll the view tree with
 * awaitText, texts and click. After each test, awaitWork waits on the app's background work.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.facebook.R;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.localgraph.LocalGraphServer;
import com.facebook.oxygen.appmanager.ui.autostart.AutostartPolicy;
import com.facebook.oxygen.appmanager.ui.offline.jobs.InstallJobStorage;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.oxygen.common.signatures.SignatureSets;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import start.Start;

/** The stub install screen against the local release server, run through the app's own wiring. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWorkScheduler.class)
public class StubInstallActivityTest {
  private static final String LITE = "com.facebook.lite";
  private static LocalGraphServer server;
  /**
   * Kept in a static field so a test can rename files and add files in the served directory while
   * the server is running.
   */
  private static File apks;
  private Application app;

  @BeforeClass
  public static void startServer() throws Exception {
    apks = Files.createTempDirectory("apks").toFile();
    Files.write(new File(apks, LITE + "-7.apk").toPath(), "apk".getBytes());
    server = new LocalGraphServer(apks, 0).start();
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
  }

  /** The app's background work ends here, not while the next test's process starts. */
  @After
  public void awaitWork() throws Exception {
    Start.awaitWork(() -> false);
  }

  @Test
  public void aStubOffersItsReleaseAndATappedUpdateIsTrackedUntilTheRetryDialog() throws Exception {
    acceptTos();
    // Two stubs are installed. Without the com.facebook.system stub, the last test shows that the
    // screen sends the user to a download page instead of offering the install.
    installStub(LITE);
    installStub("com.facebook.system");
    Activity activity = open(LITE);
    // 3 B matches the three-byte file served as version 7.
    List<String> details = awaitText(activity, "Download over mobile data (3 B)");
    assertTrue(details.toString(), details.contains("Update Facebook Lite")
        && details.contains("Download over mobile data (3 B)"));

    // Tapping Update shows the progress while the update service creates the update, which the
    // screen hands to the notification service; the three bytes served are no APK, so the install
    // fails and the retry dialog offers another go.
    activity.findViewById(R.id.app_install_button).performClick();
    idle();
    List<String> progress = texts(activity.getWindow().getDecorView());
    assertTrue(progress.toString(), progress.contains("Updating") && progress.contains("Cancel"));
    List<String> dialog = new ArrayList<>();
    // Up to 100 rounds of running queued work, idling and gathering the texts of every shown
    // dialog. The list grows across rounds and is only checked for the failure texts.
    for (int i = 0; i < 100 && !dialog.contains("Install failed"); i++) {
      QueuedWorkScheduler.runAll();
      idle();
      for (Dialog d : ShadowDialog.getShownDialogs()) {
        dialog.addAll(texts(d.getWindow().getDecorView()));
      }
    }
    assertTrue(dialog.toString(), dialog.contains("Install failed") && dialog.contains("Retry"));
    // The screen must have started the tracking service with action track_update, the package name
    // and the app's label.
    Intent tracking = shadowOf(app).getNextStartedService();
    assertEquals("track_update", tracking.getAction());
    assertEquals(LITE, tracking.getStringExtra("package_name"));
    assertEquals("Facebook Lite", tracking.getStringExtra("app_name"));
  }

  @Test
  public void cancellingADownloadAsksFirstAndThenCancelsThePackagesUpdates() throws Exception {
    acceptTos();
    installStub(LITE);
    installStub("com.facebook.system");
    Activity activity = open(LITE);
    awaitText(activity, "Download over mobile data (3 B)");
    activity.findViewById(R.id.app_install_button).performClick();
    idle();
    // Cancel on the progress view only asks; the cancellation is queued only after the dialog's
    // Cancel UPDATE is clicked.
    click(activity.getWindow().getDecorView(), "Cancel");
    idle();
    View ask = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    assertTrue(texts(ask).toString(), texts(ask).contains("Stop installing Facebook Lite?"));

    // Confirming hands the cancellation of the package's updates to the update service.
    click(ask, "Cancel UPDATE");
    // Scans every queued job and keeps the last one whose intent action is cancel_package_name.
    Intent cancel = null;
    for (android.app.job.JobWorkItem item : QueuedWorkScheduler.work) {
      if ("cancel_package_name".equals(item.getIntent().getAction())) {
        cancel = item.getIntent();
      }
    }
    assertEquals(LITE, cancel.getStringExtra("package_name"));
    assertEquals("User requested from StubInstallActivity.", cancel.getStringExtra("cancellation_reason"));
  }

  @Test
  public void aConfirmedCancelOfAWaitingDownloadEndsOnTheAppDetailsAgain() throws Exception {
    acceptTos();
    installStub(LITE);
    installStub("com.facebook.system");
    File apk = new File(apks, LITE + "-7.apk");
    File signs = new File(apks, LITE + "-7.apk.ext_signs");
    File away = new File(apks, "away");
    // Written before the screen opens and deleted in finally, together with moving the APK back,
    // so other tests see the served directory as it was.
    Files.write(signs.toPath(), "c2lnbmF0dXJl".getBytes());
    Activity activity = open(LITE);
    awaitText(activity, "Download over mobile data (3 B)");
    // The APK is gone from the server while it downloads, so the download waits for its retry.
    apk.renameTo(away);
    try {
      activity.findViewById(R.id.app_install_button).performClick();
      idle();
      QueuedWorkScheduler.runAll();
      idle();
      click(activity.getWindow().getDecorView(), "Cancel");
      idle();
      click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cancel UPDATE");
      QueuedWorkScheduler.runAll();
      // Back on the details, the button reads Update again.
      List<String> shown = awaitText(activity, "Update");
      assertTrue(shown.toString(), shown.contains("Update Facebook Lite") && shown.contains("Update"));
    } finally {
      away.renameTo(apk);
      signs.delete();
    }
  }

  @Test
  public void cancellingAnUpdateTappedWhileTheServerIsUnreachableDropsItsOfflineInstall() throws Exception {
    acceptTos();
    installStub(LITE);
    installStub("com.facebook.system");
    // No release can be fetched, so tapping Update waits for the network with an offline install.
    System.setProperty("graph.endpoint", "http://127.0.0.1:1");
    try {
      Activity activity = open(LITE);
      activity.findViewById(R.id.app_install_button).performClick();
      // Polls for up to 100 idles (about 5 s) until the offline install job for the package is
      // stored.
      for (int i = 0; i < 100 && !offlineInstallStored(); i++) {
        idle();
      }
      assertTrue(offlineInstallStored());

      // Confirming the cancel drops that install, so it cannot start later, and shows the app again.
      click(activity.getWindow().getDecorView(), "Cancel");
      idle();
      click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cancel UPDATE");
      // Same bound, now waiting for that job to be removed after the confirmed cancel.
      for (int i = 0; i < 100 && offlineInstallStored(); i++) {
        idle();
      }
      assertFalse(offlineInstallStored());
      List<String> shown = awaitText(activity, "Update");
      assertTrue(shown.toString(), shown.contains("Update Facebook Lite") && shown.contains("Update"));
    } finally {
      System.setProperty("graph.endpoint", server.getUrl());
    }
  }

  @Test
  public void beforeTheTermsAreAcceptedTheStubAsksForThemFirst() throws Exception {
    installStub(LITE);
    installStub("com.facebook.system");
    Activity activity = open(LITE);
    // Without acceptTos, the latest dialog is the terms dialog.
    View tos = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    assertTrue(texts(tos).toString(), texts(tos).contains("Terms of Service"));

    // Continuing accepts the terms: the app leaves restricted mode and the stub shows its app.
    click(tos, "Continue");
    for (int i = 0; i < 40; i++) {
      idle();
    }
    // isExitAllowed being true after Continue shows that the dialog took the app out of restricted
    // mode.
    assertTrue(((RestrictedModeController) InjectorRegistry.getInstance(
        BindingKeys.RESTRICTED_MODE_CONTROLLER, app)).isExitAllowed());
    assertTrue(texts(activity.getWindow().getDecorView()).contains("Update Facebook Lite"));
  }

  @Test
  public void anAppAlreadyInstalledOverItsStubIsOpenedInsteadOfInstalled() throws Exception {
    acceptTos();
    installStub(LITE);
    installStub("com.facebook.system");
    // Reads back the stub just installed, raises its version code to 7 and reinstalls it. It then
    // adds a MAIN/LAUNCHER activity, so the package has a launcher entry to start.
    PackageInfo full = app.getPackageManager().getPackageInfo(LITE, 0);
    full.versionCode = 7;
    shadowOf(app.getPackageManager()).installPackage(full);
    ComponentName launcher = new ComponentName(LITE, LITE + ".Main");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

    Activity activity = open(LITE);
    // The screen must start that launcher activity and finish instead of offering an install.
    assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void autostartNeedsAPreloadedFlowAndAFailedInstallSourceWithoutASender() {
    AutostartPolicy policy = InjectorRegistry.getInstance(BindingKeys.AUTOSTART_POLICY, app);
    // Setting the first argument or the fourth to false, with the others as in the first call,
    // turns autostart off.
    assertTrue(policy.shouldAutostart(true, LITE, null, true, true));
    assertFalse(policy.shouldAutostart(false, LITE, null, true, true));
    assertFalse(policy.shouldAutostart(true, LITE, null, false, true));
  }

  @Test
  public void aRequestWithoutAPreloadedStubClosesTheScreen() throws Exception {
    // Without package_name, or for an app whose stub is not preinstalled, nothing is shown.
    assertTrue(Robolectric.buildActivity(StubInstallActivity.class).create().get().isFinishing());
    // A package that was never installed as a stub also finishes on create.
    assertTrue(Robolectric.buildActivity(StubInstallActivity.class,
        new Intent().putExtra("package_name", "com.facebook.orca")).create().get().isFinishing());
  }

  @Test
  public void withoutTheInstallerTheStubSendsTheUserToTheDownloadPageAndCloses() throws Exception {
    acceptTos();
    installStub(LITE);
    Activity activity = open(LITE);
    // Only the LITE stub exists here. The screen finishes and opens a VIEW link whose query
    // carries the package and source=missing_apps.
    assertTrue(activity.isFinishing());
    Intent page = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, page.getAction());
    assertEquals(LITE, page.getData().getQueryParameter("package"));
    assertEquals("missing_apps", page.getData().getQueryParameter("source"));
  }

  /**
   * Leaves restricted mode with the tos/accepted arguments, so the screen skips the terms dialog
   * that the terms test sees.
   */
  private void acceptTos() {
    ((RestrictedModeController) InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
  }

  /**
   * Builds with package_name set, then runs 40 idles (about 2 s of sleeps) so the first background
   * loads land.
   */
  private Activity open(String packageName) throws InterruptedException {
    Activity activity = Robolectric.buildActivity(StubInstallActivity.class,
        new Intent().putExtra("package_name", packageName)).setup().get();
    for (int i = 0; i < 40; i++) {
      idle();
    }
    return activity;
  }

  /** The screen's texts once they hold the given one (5 s at most); the caller checks. */
  private static List<String> awaitText(Activity activity, String text) throws InterruptedException {
    // Re-reads the tree after each idle, up to 100 times (about 5 s), and returns the last read
    // whether or not it holds the text.
    List<String> shown = texts(activity.getWindow().getDecorView());
    for (int i = 0; i < 100 && !shown.contains(text); i++) {
      idle();
      shown = texts(activity.getWindow().getDecorView());
    }
    return shown;
  }

  private static void idle() throws InterruptedException {
    // Runs only what is due on the looper now, without advancing its clock as idleFor does, and
    // then sleeps 50 ms for worker threads.
    shadowOf(Looper.getMainLooper()).idle();
    Thread.sleep(50);
  }

  /**
   * Depth-first walk that clicks the nearest ancestor with a click listener for every TextView
   * whose text matches exactly.
   */
  private static void click(View v, String text) {
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        click(((ViewGroup) v).getChildAt(i), text);
      }
    } else if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
      View target = v;
      while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
        target = (View) target.getParent();
      }
      target.performClick();
    }
  }

  /**
   * Visible texts in tree order; isShown skips views under any hidden parent.
   */
  private static List<String> texts(View v) {
    List<String> out = new ArrayList<>();
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        out.addAll(texts(((ViewGroup) v).getChildAt(i)));
      }
    } else if (v instanceof TextView && v.isShown()) {
      out.add(((TextView) v).getText().toString());
    }
    return out;
  }

  private boolean offlineInstallStored() throws Exception {
    InstallJobStorage jobs = InjectorRegistry.getInstance(BindingKeys.offlineInstallJobStorage, app);
    // The job store is read off the main thread through offMainThread; a present job means an
    // offline install is waiting for the package.
    return QueuedWorkScheduler.offMainThread(() -> jobs.getJob(LITE).isPresent());
  }

  /**
   * Fakes a preinstalled stub: a system flag, preloaded-stub metadata set to true, version code 1
   * and the first first-party signature.
   */
  private void installStub(String packageName) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.versionCode = 1;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
    info.applicationInfo.metaData = new Bundle();
    info.applicationInfo.metaData.putBoolean("preloaded-stub", true);
    info.signatures = new Signature[] {SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next()};
    shadowOf(app.getPackageManager()).installPackage(info);
  }
}
