/*
 * Tests how PhoenixService takes requests from broadcast intents and from the injected
 * PhoenixServiceContract. Every test except the kill-switch one first sets the kill switch
 * override to NO. Each request is then driven to completion by running the main looper and the
 * queued work. The outcome is read from Robolectric's captured log messages through logged, which
 * matches by substring.
 */
package com.facebook.oxygen.appmanager.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.util.TriState;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.phoenix.core.PhoenixServiceContract;
import com.facebook.oxygen.appmanager.phoenix.store.ManagedPackageStore;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.phoenix.core.PhoenixTritiumInstallCompleteReceiver;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import start.Start;

/** Requests reach PhoenixService through its contract and receivers, unless the kill switch is on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWorkScheduler.class)
public class PhoenixServiceTest {
  private Application app;
  private FeatureFlags flags;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    flags = InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app);
  }

  @Test
  public void anInstallCallbackForNoStoredUpdateIsReported() throws Exception {
    // With the override set to NO the kill switch is off, so requests reach the service.
    flags.setOverride("appmanager_phoenix_killswitch", TriState.NO);

    // Update id 5 has no stored update behind it.
    send(new Intent("install_callback").putExtra("phoenix_update_id", 5L));

    assertTrue(logged("PHOENIX_UPDATE_INFO_MISSING"));
  }

  @Test
  public void aTritiumCallbackIsHandledAsAnInstallCallback() throws Exception {
    flags.setOverride("appmanager_phoenix_killswitch", TriState.NO);

    // This callback carries no update id extra, and the log shows it took the install-callback
    // path.
    send(new Intent(PhoenixTritiumInstallCompleteReceiver.TRITIUM_INSTALL_UPDATE_CALLBACK));

    assertTrue(logged("Missing phoenix update id"));
  }

  @Test
  public void aReleaseIsRefusedWhileTheAppIsRestricted() throws Exception {
    flags.setOverride("appmanager_phoenix_killswitch", TriState.NO);

    // This test never leaves restricted mode, so the release is refused whatever its fields hold.
    contract().update2(new ReleaseInfo("Installer", "com.facebook.system", 2, "2.0", 30, "sig", null,
        ImmutableList.of(), ImmutableSet.of(), "https://localhost/a.apk", "hash", 10L, "a.apk",
        "application/vnd.android.package-archive", ImmutableList.of(), true, null, 0L, null, null,
        false, ProtocolConstants.DownloadNetworks.ALL, ProtocolConstants.ClientAction.UPDATE_AUTO_APPROVAL, null,
        ImmutableSet.of(), 21, 0L, null, ImmutableMap.of(), ImmutableList.of()));
    // The contract only queues the work, and runAll runs it.
    QueuedWorkScheduler.runAll();

    assertTrue(logged("Attempted to install an app while AppManager is in restricted mode."));
  }

  @Test
  public void aConfigChangeUpgradesTheStoredConfig() throws Exception {
    flags.setOverride("appmanager_phoenix_killswitch", TriState.NO);
    ManagedPackageStore store = InjectorRegistry.getInstance(BindingKeys.MANAGED_PACKAGE_STORE, app);
    // Stored version 1 is expected to become 2 after the config change.
    store.setVersion(1);

    contract().notifyConfigChange("test");
    QueuedWorkScheduler.runAll();

    assertEquals(2, store.getVersion());
  }

  @Test
  public void theKillSwitchDropsRequests() throws Exception {
    // No override is set here, so the kill switch has its default value.
    send(new Intent("install_callback").putExtra("phoenix_update_id", 5L));
    contract().notifyDownloadComplete(5L, 8, 0);
    QueuedWorkScheduler.runAll();

    // The bare "PHOENIX_" prefix catches any PHOENIX_ log message, such as the missing-update one.
    assertFalse(logged("PHOENIX_"));
  }

  private PhoenixServiceContract contract() {
    return InjectorRegistry.getInstance(BindingKeys.PHOENIX_SERVICE_CONTRACT, app);
  }

  private void send(Intent intent) throws Exception {
    // setPackage limits delivery to the app's own receivers.
    app.sendBroadcast(intent.setPackage(app.getPackageName()));
    // The receiver runs on the main looper and queues work, and that work may post back to the
    // main looper, hence idle, run, idle.
    shadowOf(Looper.getMainLooper()).idle();
    QueuedWorkScheduler.runAll();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static boolean logged(String text) {
    // Messages are matched by substring, and entries with a null message are skipped.
    return ShadowLog.getLogs().stream().anyMatch(log -> log.msg != null && log.msg.contains(text));
  }
}
