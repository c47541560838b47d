/*
 * Checks manifest components of the configuration code in the booted app. A boot broadcast must
 * reach ConfigurationBootReceiver and be handled without an error log. Soft restricted mode must
 * be stored as the enabled state of its flag component, and running PreloadSnapshotRegistry must
 * enable SnapshotLoggedFlag. Each test reads the state back through the package manager.
 */
package com.facebook.oxygen.appmanager.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.configuration.preloadstate.PreloadSnapshotRegistry;
import com.facebook.oxygen.appmanager.configuration.preloadstate.SnapshotLoggedFlag;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.flag.SoftRestrictedMode;
import com.facebook.oxygen.appmanager.configuration.restrictedmode.soft.SoftRestrictedModeUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import start.Start;

/** The configuration part's manifest components, as the booted app has them. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationComponentsTest {
  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
  }

  @Test
  public void bootCompletedWakesTheConfigurationReceiverWithoutWork() {
    Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
    // Confirms that the manifest registers ConfigurationBootReceiver for boot completed in this
    // package before sending.
    assertTrue(shadowOf(app).getReceiversForIntent(boot).stream()
        .anyMatch(r -> r instanceof ConfigurationBootReceiver));

    app.sendBroadcast(boot);
    shadowOf(Looper.getMainLooper()).idle();

    // Those texts in ShadowLog would mean the receiver did not handle the boot action or threw
    // while handling it.
    assertFalse(logged("UNKNOWN_ACTION") || logged("RECEIVER_CRASHED"));
  }

  @Test
  public void softRestrictedModeIsKeptAsTheEnabledStateOfItsFlagComponent() {
    SoftRestrictedModeUtils softMode =
        InjectorRegistry.getInstance(BindingKeys.SOFT_RESTRICTED_MODE_UTILS, app);
    ComponentName flag = new ComponentName(app, SoftRestrictedMode.class);
    // The mode starts off, so the check that follows proves that enabling the component turned it
    // on.
    assertFalse(softMode.isSoftRestrictedMode());

    softMode.setComponentEnabled(true);

    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        app.getPackageManager().getComponentEnabledSetting(flag));
    assertTrue(softMode.isSoftRestrictedMode());
  }

  @Test
  public void snapshotLoggedFlagIsEnabledOnceThePreloadSnapshotIsStored() {
    ComponentName flag = new ComponentName(app, SnapshotLoggedFlag.class);
    // Resetting the flag to default means only the run below can leave it enabled.
    app.getPackageManager().setComponentEnabledSetting(
        flag, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);

    // As the low-priority init runs it (a registry of this app's injector, not an earlier test's).
    new PreloadSnapshotRegistry(ServiceLocator.get(app)).run();

    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        app.getPackageManager().getComponentEnabledSetting(flag));
  }

  private static boolean logged(String text) {
    // log.msg can be null, so it is checked before contains.
    return ShadowLog.getLogs().stream().anyMatch(log -> log.msg != null && log.msg.contains(text));
  }
}
