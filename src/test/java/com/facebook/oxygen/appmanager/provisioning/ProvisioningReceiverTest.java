/*
 * Tests the device-owner provisioning-completed receiver. declarePermission installs the
 * device-owner package with a chosen signature and attaches the provisioning permission to it.
 * sendProvisioningCompleted then broadcasts completion with employer id "4711" in the admin extras
 * and runs the main looper. After the queued work runs, each test checks the stored employer id in
 * shared preferences and the posted notifications.
 */
package com.facebook.oxygen.appmanager.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.PersistableBundle;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import start.Start;

/**
 * Device-owner provisioning broadcasts count only when the provisioning permission belongs to a
 * first-party signed app; the queued steps then run the gatekeeper sync, whose failure (no server)
 * is shown as a notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWorkScheduler.class)
public class ProvisioningReceiverTest {
  /**
   * Preference key under which the receiver stores the employer id.
   */
  private static final String EMPLOYER_ID = "/oxygen/app_manager/provisioning/employer_id";

  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    // Work queued during init is drained so the tests see only their own work.
    QueuedWorkScheduler.runAll();
  }

  @Test
  public void completedProvisioningFromTheDeviceOwnerSavesTheEmployerAndSyncsGatekeepers()
      throws Exception {
    // First-party signature: the broadcast should count.
    declarePermission(SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next());

    sendProvisioningCompleted();
    QueuedWorkScheduler.runAll();

    // The stored value is the employer id from the admin extras.
    assertEquals("4711", prefs().getString(EMPLOYER_ID, null));
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    // Notifications are matched by their title extra; String.valueOf turns a missing title into
    // "null" instead of throwing.
    assertTrue(shadowOf(notifications).getAllNotifications().stream().anyMatch(
        n -> "Setup could not finish".equals(
            String.valueOf(n.extras.getCharSequence("android.title")))));
  }

  @Test
  public void broadcastUnderAPermissionOfAnotherAppIsDropped() throws Exception {
    // A signature outside the first-party set.
    declarePermission(new Signature("0badc0de"));

    sendProvisioningCompleted();
    QueuedWorkScheduler.runAll();

    assertNull(prefs().getString(EMPLOYER_ID, null));
    // Besides saving nothing, the dropped broadcast must post no notification.
    assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
  }

  private void declarePermission(Signature ownerSignature) {
    PackageInfo owner = new PackageInfo();
    owner.packageName = SdkConstants.DEVICE_OWNER_PACKAGE;
    owner.applicationInfo = new ApplicationInfo();
    owner.applicationInfo.packageName = owner.packageName;
    // The test's chosen signature decides whether the permission counts as first-party.
    owner.signatures = new Signature[] {ownerSignature};
    shadowOf(app.getPackageManager()).installPackage(owner);
    PermissionInfo permission = new PermissionInfo();
    permission.name = SdkConstants.PROVISIONING_PERMISSION;
    permission.packageName = owner.packageName;
    shadowOf(app.getPackageManager()).addPermissionInfo(permission);
  }

  private void sendProvisioningCompleted() {
    PersistableBundle adminExtras = new PersistableBundle();
    // The employer id travels inside the admin extras bundle, not as a plain intent extra.
    adminExtras.putString("employer_id", "4711");
    app.sendBroadcast(
        new Intent("com.facebook.oxygen.deviceowner.DEVICE_OWNER_PROVISIONING_COMPLETED")
            .setPackage(app.getPackageName())
            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras));
    // Idling runs the receiver, so the caller's runAll finds its queued steps.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private SharedPreferences prefs() {
    return InjectorRegistry.getInstance(BindingKeys.SHARED_PREFERENCES, app);
  }
}
