/*
 * Drives soft restricted mode and the no-family-app record through injected
 * SoftRestrictedModeUtils, RestrictedModeResetStore and the app's periodic work tasks. Leaving
 * restricted mode must turn soft mode off and reset its detected time to 0. The no-family time
 * must be set once, kept across runs and cleared when a first-party-signed app appears. Tasks are
 * found by name and run off the main thread.
 */
package com.facebook.oxygen.appmanager.configuration.restrictedmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.SoftRestrictedModeUtils;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.oxygen.common.signatures.SignatureSets;
import com.facebook.preloads.platform.common.periodicwork.PeriodicWorkTask;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import start.Start;

/** Soft restricted mode and the no-family-app record, through the app's periodic work. */
@RunWith(RobolectricTestRunner.class)
public class SoftRestrictedModeTest {
  private Application app;
  private SoftRestrictedModeUtils soft;
  private RestrictedModeResetStore store;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    soft = InjectorRegistry.getInstance(BindingKeys.SOFT_RESTRICTED_MODE_UTILS, app);
    store = InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_RESET_STORE, app);
  }

  @Test
  public void leavingRestrictedModeTurnsSoftRestrictedModeOff() {
    // Soft mode is turned on and its detection time stored, so the exit below has both to undo.
    soft.setComponentEnabled(true);
    store.markSoftRestrictedDetected();

    // Exits restricted mode through the controller, as a user accepting the terms would.
    InjectorRegistry.<RestrictedModeController>getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app)
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");

    assertFalse(soft.isSoftRestrictedMode());
    // 0 is the stored value once the detection time is reset.
    assertEquals(0L, store.getSoftRestrictedDetectedTime());
  }

  @Test
  public void noFamilyTimeIsKeptWhileNoFamilyAppIsInstalledAndClearedByOne() throws Exception {
    PeriodicWorkTask work = task("NoManagedAppRestrictedModePeriodicWork");
    run(work);
    // The first run finds no family app and stamps a positive time.
    long detected = store.getNoFamilyDetectedTime();
    assertTrue(detected > 0);
    run(work);
    // A second run with still no family app keeps the first time instead of renewing it.
    assertEquals(detected, store.getNoFamilyDetectedTime());

    PackageInfo katana = new PackageInfo();
    katana.packageName = "com.facebook.katana";
    katana.versionCode = 300;
    katana.applicationInfo = new ApplicationInfo();
    katana.applicationInfo.packageName = katana.packageName;
    // A signature taken from the first-party set makes the installed package count as a family
    // app.
    katana.signatures = new Signature[] {SignatureSets.FIRST_PARTY_SIGNATURES.iterator().next()};
    shadowOf(app.getPackageManager()).installPackage(katana);
    run(work);

    assertEquals(0L, store.getNoFamilyDetectedTime());
  }

  /** Periodic work runs on a worker thread, as the job scheduler runs it. */
  private static void run(PeriodicWorkTask work) throws Exception {
    QueuedWorkScheduler.offMainThread(() -> {
      work.run();
      return null;
    });
  }

  private PeriodicWorkTask task(String name) {
    // getSet gives untyped elements, so each is cast to PeriodicWorkTask to read its name.
    for (Object task : InjectorRegistry.getSet(BindingKeys.periodicWorkTasks, app)) {
      if (name.equals(((PeriodicWorkTask) task).getName())) {
        return (PeriodicWorkTask) task;
      }
    }
    // Fails with the task name when no bound task has it.
    throw new AssertionError(name);
  }
}
