/*
 * Tests of the receiver for login events. QueuedWorkScheduler and Start.Sender are installed as
 * Robolectric shadows, so job work ends up held in QueuedWorkScheduler.work, where the tests read
 * it. Each test declares the app manager permission as owned by a package with a chosen signature.
 * It then broadcasts the auth event to this app, idles the main looper, and looks for queued work
 * whose payload action is logged_in. Under the primary signature the work is queued and names a
 * package that depends on the sender token.
 */
package com.facebook.oxygen.appmanager.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.os.Looper;
import com.facebook.common.build.DebugFlags;
import com.facebook.oxygen.appmanager.signatures.AppSignatures;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import start.Start;

/**
 * Login events of first-party apps reach the SSO session only when the permission they are sent
 * under belongs to an app signed with a certificate the configuration trusts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QueuedWorkScheduler.class, Start.Sender.class})
public class SsoEventsTest {
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    // Runs the work queued during startup, so later lookups see only the work each test causes.
    QueuedWorkScheduler.runAll();
  }

  @Test
  public void loginEventUnderATrustedPermissionIsQueuedForTheSessionWorker() {
    declareApiPermission(AppSignatures.primarySignature);

    sendLoginEvent();

    Intent work = queuedWork("logged_in");
    assertNotNull(work);
    // Without a sender token the event is taken for the secondary SSO app.
    assertEquals(DebugFlags.SECONDARY_SSO_PACKAGE, work.getStringExtra("package_name"));
  }

  @Test
  public void loginEventWithASenderTokenIsTakenForTheAppThatMadeTheToken() {
    declareApiPermission(AppSignatures.primarySignature);
    // An immutable, empty broadcast PendingIntent acts as the sender token. Its shadow's creator
    // package is the app that made the token.
    android.app.PendingIntent token = android.app.PendingIntent.getBroadcast(app, 0, new Intent(),
        android.app.PendingIntent.FLAG_IMMUTABLE);
    shadowOf(token).setCreatorPackage(DebugFlags.PRIMARY_SSO_PACKAGE);

    app.sendBroadcast(new Intent("com.facebook.appmanager.fb4a.auth.EVENT")
        .setPackage(app.getPackageName())
        .putExtra("employee_loggedin", true)
        .putExtra("sender_token", token));
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(DebugFlags.PRIMARY_SSO_PACKAGE, queuedWork("logged_in").getStringExtra("package_name"));
  }

  @Test
  public void loginEventUnderAnUntrustedPermissionIsDropped() {
    // A signature other than the primary one; the test expects events under it to be dropped.
    declareApiPermission(new Signature("0badc0de"));

    sendLoginEvent();

    assertNull(queuedWork("logged_in"));
  }

  // The owner package carries only the given signature, so that signature alone decides whether
  // events sent under the permission are accepted.
  private void declareApiPermission(Signature ownerSignature) {
    PackageInfo owner = new PackageInfo();
    owner.packageName = "com.example.permission.owner";
    owner.applicationInfo = new ApplicationInfo();
    owner.applicationInfo.packageName = owner.packageName;
    owner.signatures = new Signature[] {ownerSignature};
    shadowOf(app.getPackageManager()).installPackage(owner);
    PermissionInfo permission = new PermissionInfo();
    permission.name = SdkConstants.APP_MANAGER_PERMISSION;
    permission.packageName = owner.packageName;
    shadowOf(app.getPackageManager()).addPermissionInfo(permission);
  }

  private void sendLoginEvent() {
    app.sendBroadcast(new Intent("com.facebook.appmanager.fb4a.auth.EVENT")
        .setPackage(app.getPackageName())
        .putExtra("employee_loggedin", true));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The payload of the queued job work with the given action, or null. */
  private static Intent queuedWork(String action) {
    // The scan holds the list's monitor, so code that changes the list under the same monitor
    // cannot interleave with it.
    synchronized (QueuedWorkScheduler.work) {
      for (JobWorkItem item : QueuedWorkScheduler.work) {
        // Each item's intent wraps the real work in its work_intent extra; items without one are
        // skipped.
        Intent work = item.getIntent().getParcelableExtra("work_intent");
        if (work != null && action.equals(work.getAction())) {
          return work;
        }
      }
    }
    return null;
  }
}
