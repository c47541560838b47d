/*
 * Robolectric tests for InstallActivity that run the app's wiring against a LocalGraphServer. The
 * server is started once per class on port 0 over a temporary directory holding one three-byte
 * file named for version 7 of the lite package. Its URL is put in the graph.endpoint system
 * property before the tests and cleared after them. Each test opens the screen with open (40
 * idles), reads the visible texts of showing dialogs with dialogTexts, and taps by label with
 * click. Waits mix main-looper idling with real sleeps because results arrive from other threads.
 */
package com.facebook.oxygen.appmanager.ui.landing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.localgraph.LocalGraphServer;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import start.Start;

/** The older install dialog against the local release server, run through the app's own wiring. */
@RunWith(RobolectricTestRunner.class)
public class InstallActivityTest {
  private static final String LITE = "com.facebook.lite";
  /**
   * Shared by every test in the class: started in startServer and stopped in stopServer.
   */
  private static LocalGraphServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    File apks = Files.createTempDirectory("apks").toFile();
    // The body is three ASCII bytes, not a real APK.
    Files.write(new File(apks, LITE + "-7.apk").toPath(), "apk".getBytes());
    server = new LocalGraphServer(apks, 0).start();
    // Set before any test runs and cleared in stopServer, so later test classes do not see this
    // server's address.
    System.setProperty("graph.endpoint", server.getUrl());
  }

  @AfterClass
  public static void stopServer() {
    System.clearProperty("graph.endpoint");
    server.stop();
  }

  @Before
  public void setUp() throws Exception {
    Start.awaitInit(RuntimeEnvironment.getApplication());
  }

  @Test
  public void anAppWithoutAnUpdateIsOfferedForDownloadAndDownloadAsksForAccess() throws Exception {
    // The release server is reachable once the terms are accepted (out of restricted mode).
    ((RestrictedModeController) InjectorRegistry.getInstance(
        BindingKeys.RESTRICTED_MODE_CONTROLLER, RuntimeEnvironment.getApplication()))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
    // With no stored update for the package, the dialog must show the app's label and a Download
    // action.
    open(new Intent().putExtra("package_name", LITE));
    List<String> shown = dialogTexts();
    assertTrue(shown.toString(), shown.contains("Facebook Lite") && shown.contains("Download"));

    // Tapping Download must lead to the access request offering Accept and install; one idle lets
    // the dialog change before the texts are read again.
    click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Download");
    idle();
    shown = dialogTexts();
    assertTrue(shown.toString(), shown.contains("Accept and install"));
  }

  @Test
  public void aFollowedUpdateThatProgressesAndSucceedsOffersOpen() throws Exception {
    UpdateInfoStore store = InjectorRegistry.getInstance(BindingKeys.UPDATE_INFO_STORE, RuntimeEnvironment.getApplication());
    // The update row is created off the main thread for version 7 with state NEW, flow UPDATE and
    // the user-initiated policy, before the screen opens, so the screen follows an existing
    // update.
    UpdateInfo update = QueuedWorkScheduler.offMainThread(() -> store.createInfo(LITE, 7,
        ImmutableList.of(), ImmutableSet.of(), UpdateInfo.newBuilder().setStateAndTs(UpdateState.NEW, 0).setFlow(Flow.UPDATE)
            .withPolicy(Policy.USER_INITIATED).build()));
    open(new Intent().putExtra("package_name", LITE));
    // Each state is committed off the main thread and then given 10 idles (500 ms of real sleep)
    // so the screen reacts before the next one; after SUCCESS the dialog must offer Open.
    for (UpdateState state : new UpdateState[] {UpdateState.DOWNLOADING, UpdateState.SUCCESS}) {
      QueuedWorkScheduler.offMainThread(() -> {
        update.newEditor().setState(state).commit();
        return null;
      });
      for (int i = 0; i < 10; i++) {
        idle();
      }
    }
    assertTrue(dialogTexts().toString(), dialogTexts().contains("Open"));
  }

  @Test
  public void aLaunchMarkedFailedShowsTheFailureAndNoPackageClosesTheScreen() throws Exception {
    // The failed extra alone makes the dialog offer both retry choices. The second launch has no
    // extras at all and must finish on create.
    open(new Intent().putExtra("package_name", LITE).putExtra("failed", true));
    List<String> shown = dialogTexts();
    assertTrue(shown.toString(), shown.contains("Retry") && shown.contains("Retry later"));
    assertTrue(Robolectric.buildActivity(InstallActivity.class).create().get().isFinishing());
  }

  /**
   * 40 idles, each advancing the looper 50 ms and sleeping 50 ms (about 2 s of wall time), let the
   * first background loads land before the caller reads the screen.
   */
  private static Activity open(Intent intent) throws InterruptedException {
    Activity activity = Robolectric.buildActivity(InstallActivity.class, intent).setup().get();
    for (int i = 0; i < 40; i++) {
      idle();
    }
    return activity;
  }

  /**
   * Only dialogs still showing count, since ShadowDialog keeps every dialog shown so far in the
   * test.
   */
  private static List<String> dialogTexts() {
    List<String> out = new ArrayList<>();
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d.isShowing()) {
        out.addAll(texts(d.getWindow().getDecorView()));
      }
    }
    return out;
  }

  /**
   * idleFor advances the looper clock by 50 ms so delayed messages due in that span run, and the
   * real sleep gives worker threads time to post their results.
   */
  private static void idle() throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    Thread.sleep(50);
  }

  /**
   * Depth-first walk; at each TextView whose text equals the given one it climbs to the nearest
   * ancestor with a click listener and clicks it, so a label inside a clickable row works. Every
   * match is clicked, not only the first.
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
   * Collects the texts of shown TextViews in tree order; isShown checks the whole parent chain, so
   * views under a hidden parent are skipped too.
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
}
