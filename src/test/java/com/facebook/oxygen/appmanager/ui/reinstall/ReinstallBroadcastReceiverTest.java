/*
 * Checks the notification raised when a reinstall broadcast names a package. Each test sends the
 * broadcast with a package name and idles the main looper so the receiver has run before the
 * notification manager's shadow is read. A prompt appears only after restricted mode is left; the
 * first test also overrides the title experiment to version 2 and checks that the notification's
 * title, body and tap intent follow it.
 */
package com.facebook.oxygen.appmanager.ui.reinstall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.ui.landing.StubInstallActivity;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.qe.api.QuickExperimentProvider;
import com.facebook.qe.api.manager.Authority;
import com.facebook.qe.params.ExperimentParams;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** The prompt to reinstall a preloaded app that was removed. */
@RunWith(RobolectricTestRunner.class)
public class ReinstallBroadcastReceiverTest {
  private Application app;
  private NotificationManager notifications;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @Test
  public void aRemovedPreloadedAppGetsAPromptThatOpensItsInstall() throws Exception {
    // Without leaving restricted mode nothing is posted, as the second test shows.
    leaveRestrictedMode();
    ((QuickExperimentProvider) InjectorRegistry.getInstance(BindingKeys.QUICK_EXPERIMENT_PROVIDER, app))
        .put(Authority.OVERRIDE, ExperimentParams.REINSTALL_TITLE_VERSION, 2);
    prompt("com.facebook.katana");

    // The receiver posts under its class name as the tag, with id 0.
    Notification shown = shadowOf(notifications).getNotification("ReinstallBroadcastReceiver", 0);
    String name = app.getString(com.facebook.R.string.fb4a_app_name);
    assertEquals(app.getString(com.facebook.R.string.appmanager_reinstall_title_text_v2, name),
        shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(app.getString(com.facebook.R.string.appmanager_reinstall_body_text_v1),
        shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    Intent install = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals(StubInstallActivity.class.getName(), install.getComponent().getClassName());
    assertEquals("com.facebook.katana", install.getStringExtra("package_name"));
    // utm_content joins the title and body versions, here title 2 from the override and body 1.
    assertEquals("title_v2body_v1", install.getStringExtra("utm_content"));
  }

  @Test
  public void noPromptInRestrictedModeForAnInstalledAppOrAnUnknownOne() throws Exception {
    // Still in restricted mode, so nothing is posted even for the package that gets a prompt in
    // the first test.
    prompt("com.facebook.katana");
    assertEquals(0, shadowOf(notifications).size());

    leaveRestrictedMode();
    PackageInfo installed = new PackageInfo();
    installed.packageName = "com.facebook.orca";
    // Put in the package manager's shadow, so this package counts as installed and gets no prompt.
    shadowOf(app.getPackageManager()).installPackage(installed);
    prompt("com.facebook.orca");
    // A package the receiver does not know gets none either.
    prompt("com.example.unknown");
    assertEquals(0, shadowOf(notifications).size());
  }

  private void prompt(String packageName) {
    // sendBroadcast only queues delivery; idling the main looper runs the receiver before the
    // caller asserts.
    app.sendBroadcast(new Intent("com.facebook.appmanager.ui.reinstall").putExtra("package_name", packageName));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Accepting the terms through the controller ends restricted mode for the rest of the test.
   */
  private void leaveRestrictedMode() {
    ((RestrictedModeController) InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
  }
}
