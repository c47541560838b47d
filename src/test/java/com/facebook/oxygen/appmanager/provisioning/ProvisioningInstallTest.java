/*
 * Tests the PROVISIONING broadcast against a local graph server. The server holds two builds of
 * one package, one build of another, and a managed_apps list naming both packages. The test leaves
 * restricted mode and installs a device-owner package signed with a first-party signature that
 * declares the provisioning permission. It then sends the broadcast and runs the queued work.
 * Finally it reads the update store for both packages, expecting one INSTALL record each and the
 * newer revision 3 for the first.
 */
package com.facebook.oxygen.appmanager.provisioning;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.localgraph.LocalGraphServer;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import start.Start;

/**
 * The device-owner app's PROVISIONING asks the server for the initial distribution: an install of
 * the newest release of each app of the device's contract.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWorkScheduler.class)
public class ProvisioningInstallTest {
  private static LocalGraphServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    File apks = Files.createTempDirectory("apks").toFile();
    // Versions 2 and 3 of the same package let the test check that only the newest is chosen.
    for (String file : new String[] {"com.facebook.lite-2.apk", "com.facebook.lite-3.apk", "com.example.family.app-1.apk"}) {
      Files.write(new File(apks, file).toPath(), "apk".getBytes());
    }
    // managed_apps lists the contract's packages, one per line.
    Files.write(new File(apks, "managed_apps").toPath(), "com.facebook.lite\ncom.example.family.app\n".getBytes());
    server = new LocalGraphServer(apks, 0).start();
    // The endpoint is set for all requests made in the test.
    System.setProperty("graph.endpoint", server.getUrl());
  }

  @AfterClass
  public static void stopServer() {
    System.clearProperty("graph.endpoint");
    server.stop();
  }

  @Test
  public void provisioningInstallsTheNewestReleaseOfEachAppOfTheContract() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    // Work queued during init is drained first, so it does not mix with the provisioning run.
    QueuedWorkScheduler.runAll();
    ((RestrictedModeController) InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
    PackageInfo owner = new PackageInfo();
    owner.packageName = SdkConstants.DEVICE_OWNER_PACKAGE;
    owner.applicationInfo = new ApplicationInfo();
    owner.applicationInfo.packageName = owner.packageName;
    // A first-party signature makes the device-owner package a valid owner of the permission.
    owner.signatures = new android.content.pm.Signature[] {SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next()};
    shadowOf(app.getPackageManager()).installPackage(owner);
    PermissionInfo permission = new PermissionInfo();
    // The provisioning permission is declared by the device-owner package.
    permission.name = SdkConstants.PROVISIONING_PERMISSION;
    permission.packageName = owner.packageName;
    shadowOf(app.getPackageManager()).addPermissionInfo(permission);

    // setPackage keeps the broadcast inside the app.
    app.sendBroadcast(new Intent("com.facebook.oxygen.appmanager.PROVISIONING").setPackage(app.getPackageName()));
    shadowOf(Looper.getMainLooper()).idle();
    // The receiver runs on the main looper, and runAll then runs the installs it queued.
    QueuedWorkScheduler.runAll();

    UpdateInfoStore store = InjectorRegistry.getInstance(BindingKeys.UPDATE_INFO_STORE, app);
    // The store is read on an executor thread, and get waits for the list.
    List<UpdateInfo> lite = Executors.newSingleThreadExecutor().submit(() -> store.findByName("com.facebook.lite")).get();
    List<UpdateInfo> other = Executors.newSingleThreadExecutor().submit(() -> store.findByName("com.example.family.app")).get();
    assertEquals(1, lite.size());
    // Revision 3 shows the newer of the two builds was picked.
    assertEquals(3, lite.get(0).getRevision());
    assertEquals(Flow.INSTALL, lite.get(0).getFlow());
    assertEquals(1, other.size());
  }
}
