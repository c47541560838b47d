/*
 * Runs the stub install activity against a local graph server that serves two 3-byte files named
 * by package and version. Packages are installed as preloaded system stubs signed with the first
 * family key. Tests wait by idling the main looper and sleeping until an expected text appears,
 * with texts collecting the visible TextView strings from a view tree. They cover the terms footer
 * design and how installing lifts restricted mode, cancelling the early terms dialog, and the
 * details sheet together with the event its click logs.
 */
package com.facebook.oxygen.appmanager.ui.appdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.facebook.R;
import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.BindingTable;
import com.facebook.inject.InjectorHolder;
import com.facebook.inject.InjectorRegistry;
import com.facebook.localgraph.LocalGraphServer;
import com.facebook.oxygen.appmanager.ui.landing.StubInstallActivity;
import com.facebook.oxygen.common.analytics.ResultListener;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.oxygen.common.signatures.SignatureSets;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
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

/** The stub install screen's early terms and app details (locale selector, details sheet). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWorkScheduler.class)
public class AppDetailsScreensTest {
  /**
   * The field is static because one server serves every test in the class, started in startServer
   * and stopped in stopServer.
   */
  private static LocalGraphServer server;
  private Application app;

  @BeforeClass
  public static void startServer() throws Exception {
    File apks = Files.createTempDirectory("apks").toFile();
    // The body "apk" is 3 bytes long, which the screen later shows as "3 B"; the 7 in the file
    // name matches the "7" the details sheet shows.
    Files.write(new File(apks, "com.facebook.mlite-7.apk").toPath(), "apk".getBytes());
    Files.write(new File(apks, "com.facebook.lite-7.apk").toPath(), "apk".getBytes());
    server = new LocalGraphServer(apks, 0).start();
    System.setProperty("graph.endpoint", server.getUrl());
  }

  @AfterClass
  public static void stopServer() {
    System.clearProperty("graph.endpoint");
    // The property is cleared before the server stops, so no later class sees an address that is
    // gone.
    server.stop();
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    // Every test starts with com.facebook.system installed as a preloaded stub, in addition to any
    // package the test installs itself.
    installStub("com.facebook.system");
  }

  @Test
  public void theTermsFooterDesignShowsTheTermsOnTheDetailsAndInstallingAcceptsThem()
      throws Exception {
    installStub("com.facebook.mlite");
    Activity activity = open(new Intent().putExtra("package_name", "com.facebook.mlite")
        .putExtra("tos_ui_design", "tos_footer"));
    // The test waits for the update title before reading the screen, so the footer and locale
    // texts are checked on a loaded page.
    List<String> texts = awaitDetails(activity, "Update Messenger Lite");
    // An app without its own design gets the header, the locale selector and the footer.
    assertTrue(texts.toString(), texts.containsAll(List.of("English", "Español", "More")));
    assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("By continuing")));
    RestrictedModeController restrictedMode = (RestrictedModeController)
        InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app);
    // Restricted mode is still on before the install click, which makes the next assertion a real
    // change.
    assertFalse(restrictedMode.isExitAllowed());

    // performClick runs the handler synchronously, so the assertion that follows sees its effect
    // without idling.
    activity.findViewById(R.id.app_install_button).performClick();
    assertTrue(restrictedMode.isExitAllowed());
  }

  @Test
  public void backOnTheEarlyTermsDialogClosesTheScreen() throws Exception {
    installStub("com.facebook.mlite");
    Activity activity = open(new Intent().putExtra("package_name", "com.facebook.mlite"));
    // Up to 40 rounds of 50 ms, about two seconds, until some dialog has been shown.
    for (int i = 0; i < 40 && ShadowDialog.getLatestDialog() == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    Dialog terms = ShadowDialog.getLatestDialog();
    assertTrue(texts(terms.getWindow().getDecorView()).contains("Terms of Service"));
    // Cancelling the dialog goes down the same path as pressing back on a cancelable dialog.
    terms.cancel();
    // Idling lets whatever the cancel posts run before the finishing check.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void viewDetailsOpensTheSheetWithTheReleaseSizeAndVersion() throws Exception {
    ((RestrictedModeController) InjectorRegistry.getInstance(
        BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
    // This test leaves restricted mode before opening the screen, unlike the others.
    installStub("com.facebook.lite");
    Activity activity = open(new Intent().putExtra("package_name", "com.facebook.lite"));
    // The label's size, 3 B, comes from the 3-byte com.facebook.lite-7.apk served by the local
    // server.
    awaitDetails(activity, "Download over mobile data (3 B)");
    // The listener is bound only after the details have loaded, so the first logged event is the
    // click's and get(0) reads it.
    List<EventBuilder> logged = new CopyOnWriteArrayList<>();
    ((BindingTable) ((InjectorHolder) app).getInjector().getFactory())
        .bindToSet(BindingKeys.LISTENERS_ID, (i, c) -> (ResultListener) logged::add);

    activity.findViewById(R.id.app_details_view_details_text).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    List<String> sheet = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    // The sheet holds exactly two visible texts in this order: size, then version.
    assertEquals(List.of("3 B", "7"), sheet);
    // The click's flow event carries the session id that the screen took when it resumed.
    JSONObject click = new JSONObject(logged.get(0).getParams().toString());
    assertEquals("com.facebook.lite", click.getString("package_name"));
    // Only the length is checked; 36 characters is the length of a hyphenated UUID string.
    assertEquals(36, click.getString("session_id").length());
  }

  private Activity open(Intent intent) {
    return Robolectric.buildActivity(StubInstallActivity.class, intent).setup().get();
  }

  private static List<String> awaitDetails(Activity activity, String text) throws Exception {
    List<String> texts = new ArrayList<>();
    // Up to 100 rounds of 50 ms, about five seconds, re-reading the texts after each idle.
    for (int i = 0; i < 100 && !texts.contains(text); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
      texts = texts(activity.getWindow().getDecorView());
    }
    // The failure message prints every text that was found, to show what was shown instead.
    assertTrue(texts.toString(), texts.contains(text));
    return texts;
  }

  /**
   * Walks the tree depth first in child order, adding the text of each TextView that is shown;
   * buttons are TextViews, so their labels are included.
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

  /**
   * The package is given version code 1, the system flag, the preloaded-stub metadata and the
   * first signature the family set iterates to.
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
