/*
 * Feeds package-added and package-removed broadcasts through the app's receivers and the job
 * queue, then reads the version store and the installer's set of tracked packages. install
 * registers a package with a version code and sets its installer to
 * SdkConstants.INSTALLER_PACKAGE. send delivers a broadcast to registered and manifest receivers,
 * idles the main looper and runs all queued work before it returns, so assertions see the final
 * state. QueuedWorkScheduler.work is static, so setUp clears it before each test.
 */
package com.facebook.oxygen.appmanager.firstparty.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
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
 * Package events of family apps keep their versions and the set of apps the installer put on the
 * device; apps outside the family are not recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWorkScheduler.class)
public class FirstPartyInstallTrackingTest {
  private Application app;
  private PackageVersionStore versions;
  private InstallerPackageTracker tracker;

  @Before
  public void setUp() throws Exception {
    QueuedWorkScheduler.work.clear();
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    versions = InjectorRegistry.getInstance(BindingKeys.PACKAGE_VERSION_STORE, app);
    tracker = InjectorRegistry.getInstance(BindingKeys.INSTALLER_PACKAGE_TRACKER, app);
  }

  @Test
  public void familyAppFromTheInstallerIsTrackedWithItsVersionUntilRemoved() throws Exception {
    install("com.facebook.katana", 100);

    send(Intent.ACTION_PACKAGE_ADDED, "com.facebook.katana");
    // The stored version is the version code given to install.
    assertEquals(100, versions.getVersionCode("com.facebook.katana"));
    assertTrue(tracker.getTrackedPackages().contains("com.facebook.katana"));

    // The package is deleted from the package manager before the removal broadcast, so receivers
    // no longer find it.
    shadowOf(app.getPackageManager()).deletePackage("com.facebook.katana");
    send(Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.facebook.katana");
    // Once removed, the version reads as UNKNOWN_VERSION.
    assertEquals(PackageVersionMap.UNKNOWN_VERSION, versions.getVersionCode("com.facebook.katana"));
    assertFalse(tracker.getTrackedPackages().contains("com.facebook.katana"));
  }

  @Test
  public void appOutsideTheFamilyIsNotRecorded() throws Exception {
    // This app has the same installer as the family app, yet nothing is recorded for it.
    install("com.example.app", 7);

    send(Intent.ACTION_PACKAGE_ADDED, "com.example.app");

    assertEquals(PackageVersionMap.UNKNOWN_VERSION, versions.getVersionCode("com.example.app"));
    assertFalse(tracker.getTrackedPackages().contains("com.example.app"));
  }

  private void install(String packageName, int versionCode) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.versionCode = versionCode;
    shadowOf(app.getPackageManager()).installPackage(info);
    app.getPackageManager().setInstallerPackageName(packageName, SdkConstants.INSTALLER_PACKAGE);
  }

  /** Delivered as the system would, to the registered and the manifest receivers. */
  private void send(String action, String packageName) throws Exception {
    Intent intent = new Intent(action, Uri.parse("package:" + packageName));
    app.sendBroadcast(intent);
    // Each manifest receiver that matches the intent is also created by reflection and called
    // directly with the same intent.
    for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
      ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance())
          .onReceive(app, intent);
    }
    // Main-looper work runs first, then whatever the receivers queued with the job scheduler.
    shadowOf(Looper.getMainLooper()).idle();
    QueuedWorkScheduler.runAll();
  }
}
