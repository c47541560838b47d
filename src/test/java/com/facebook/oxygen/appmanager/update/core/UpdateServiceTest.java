/*
 * Checks that UpdateService turns an install_version request into an update record, and how it
 * refuses bad requests. setUp registers PACKAGE at version 1. The first test leaves restricted
 * mode, installs a release carrying one external signature and then cancels it by id. The second
 * sends a release with no external signatures for an unregistered package, then a request with no
 * release at all, and checks the failure category and a log line. Requests run through processWork
 * on a background thread, and records are read back from the store the same way.
 */
package com.facebook.oxygen.appmanager.update.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import start.Start;

/** UpdateService's actions, each run as the job scheduler hands the service its work. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
  private static final String PACKAGE = "com.example.family.app";
  private static final String OTHER_PACKAGE = "com.example.family.other";
  private Application app;
  private UpdateInfoStore store;
  private UpdateService service;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    store = InjectorRegistry.getInstance(BindingKeys.UPDATE_INFO_STORE, app);
    service = Robolectric.setupService(UpdateService.class);
    PackageInfo info = new PackageInfo();
    info.packageName = PACKAGE;
    info.versionCode = 1;
    // Only PACKAGE is registered; OTHER_PACKAGE is never installed.
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  @Test
  public void aReleaseIsInstalledAsAnUpdateAndCanBeCancelled() throws Exception {
    ((RestrictedModeController) InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
    // Restricted mode was left just above, before this request is sent.
    run(new Intent("install_version")
        .putExtra("flow", Flow.UPDATE.asInt())
        .putExtra("policy", Policy.SILENT.asInt())
        .putExtra("release_info", release(PACKAGE, ImmutableList.of("c2lnbmF0dXJl"))));
    UpdateInfo update = background(() -> store.findByName(PACKAGE).iterator().next());
    // The revision comes from the release's version code, which is 2.
    assertEquals(2, update.getRevision());
    // Read right after the request returns, while the record is still downloading.
    assertEquals(UpdateState.DOWNLOADING, update.getState());

    run(new Intent("cancel_id").putExtra("update_id", update.getUpdateId()));
    assertEquals(UpdateState.CANCELED, background(() -> store.get(update.getUpdateId()).get()).getState());
  }

  @Test
  public void aReleaseWithoutExternalSignaturesOrWithoutAnyReleaseIsRefused() throws Exception {
    // An empty external signature list; restricted mode is never left in this test.
    run(new Intent("install_version")
        .putExtra("flow", Flow.UPDATE.asInt())
        .putExtra("policy", Policy.SILENT.asInt())
        .putExtra("release_info", release(OTHER_PACKAGE, ImmutableList.of())));
    UpdateInfo update = background(() -> store.findByName(OTHER_PACKAGE).iterator().next());
    assertEquals("UPDATE_INVALID_RELEASE_INFO", update.getSnapshot().getFailedCategory(null));
    // The refused release still leaves a record, and its state is final.
    assertTrue(update.getState().isFinal());

    // Neither a release_info nor a package name extra is sent.
    run(new Intent("install_version")
        .putExtra("flow", Flow.UPDATE.asInt())
        .putExtra("policy", Policy.SILENT.asInt()));
    // This request is checked only through its log message.
    assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("No package name and no release info")));
  }

  private static ReleaseInfo release(String packageName, ImmutableList<String> externalSignatures) {
    // Fixed values: version 2, target 30, the placeholder signature hash and file hash, a size of
    // 10 and a localhost URL. Only the package name and external signatures vary between tests.
    return new ReleaseInfo("App", packageName, 2, "2.0", 30, "sig", null, externalSignatures, ImmutableSet.of(),
        "https://localhost/app.apk", "hash", 10L, "app.apk", "application/vnd.android.package-archive",
        ImmutableList.of(), true, null, 0L, null, null, false, ProtocolConstants.DownloadNetworks.ALL,
        ProtocolConstants.ClientAction.UPDATE_AUTO_APPROVAL, null, ImmutableSet.of(), 21, 0L, null,
        ImmutableMap.of(), ImmutableList.of());
  }

  private void run(Intent intent) throws Exception {
    background(() -> {
      service.processWork(intent);
      return null;
    });
  }

  private static <T> T background(java.util.concurrent.Callable<T> work) throws Exception {
    return Executors.newSingleThreadExecutor().submit(work).get();
  }
}
