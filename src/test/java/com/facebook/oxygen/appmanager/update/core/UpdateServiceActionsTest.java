/*
 * Exercises single UpdateService actions by writing update records straight into the
 * UpdateInfoStore, sending one action intent through processWork and reading the records back.
 * setUp waits for app init, then gets the store and service and spends the first request on
 * check_consistency. The helpers create records at revision 2 with the UPDATE flow and SILENT
 * policy, register a version 1 package, or read records back by id or as the newest for a package.
 * Every store access and processWork call goes through background, so it runs off the test thread
 * and the test waits for it to finish.
 */
package com.facebook.oxygen.appmanager.update.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.util.TriState;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Approval;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UseDownloaderApi;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UseInstallerApi;
import com.facebook.oxygen.appmanager.update.installqueue.InstallQueueManager;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Start;

/**
 * UpdateService's approval, cancel and delete, package event, queue, module and network limit
 * actions, and the rules they rest on (the modules kill switch, one retry alarm per postponement
 * window, network limits only for a running Catalyst download).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceActionsTest {
  private Application app;
  private UpdateInfoStore store;
  private UpdateService service;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    store = InjectorRegistry.getInstance(BindingKeys.UPDATE_INFO_STORE, app);
    // One service instance is shared by every request in a test, so state from an earlier request
    // carries over to later ones.
    service = Robolectric.setupService(UpdateService.class);
    // The service's first request runs the one-time consistency check; spend it first.
    run(new Intent("check_consistency"));
  }

  @Test
  public void aDeclinedApprovalCancelsTheUpdate() throws Exception {
    // The record starts out waiting for approval, which the declined approval then answers.
    long id = update("com.example.approval", UpdateState.WAITING_APPROVAL);

    run(new Intent("approve_update").putExtra("update_id", id).putExtra("approval", Approval.DECLINED.asInt()));

    assertEquals(UpdateState.CANCELED, get(id).getState());
  }

  @Test
  public void deletingAPackageCancelsItsUpdateAndStartsADelete() throws Exception {
    String packageName = "com.example.delete";
    // The package is registered first so the delete request has an installed package to act on.
    installed(packageName);
    long pending = update(packageName, UpdateState.DOWNLOADING);

    run(new Intent("delete_package").putExtra("package_name", packageName));

    assertEquals(UpdateState.CANCELED, get(pending).getState());
    // The newest record by id is the one the delete request created, with the DELETE flow.
    assertEquals(Flow.DELETE, newest(packageName).getFlow());
  }

  @Test
  public void aPackageEventForARemovedPackageCancelsItsUpdate() throws Exception {
    // This package is never registered, so the package event finds it absent.
    long id = update("com.example.removed", UpdateState.DOWNLOADING);

    run(new Intent("package_event").putExtra("package_name", "com.example.removed"));

    assertEquals(UpdateState.CANCELED, get(id).getState());
  }

  @Test
  public void aForcedQueuedInstallLeavesTheQueueAndARetryIsScheduledOnce() throws Exception {
    String packageName = "com.example.queued";
    installed(packageName);
    long id = update(packageName, UpdateState.QUEUED_INSTALL);

    // force=true makes the request start the queued install instead of waiting for its turn.
    run(new Intent("start_queued_install").putExtra("update_id", id).putExtra("force", true));
    // Only checks that the record left QUEUED_INSTALL, not which state it moved to.
    assertNotEquals(UpdateState.QUEUED_INSTALL, get(id).getState());

    InstallQueueManager queue = InjectorRegistry.getInstance(BindingKeys.INSTALL_QUEUE_MANAGER, app);
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    background(() -> {
      queue.scheduleRetry();
      return null;
    });
    // Captured after the first scheduleRetry and compared after the second.
    long retryAt = queue.getRetryTimestamp();
    background(() -> {
      queue.scheduleRetry();
      return null;
    });
    // A retry still ahead keeps its time: postponing again does not push it back.
    assertEquals(retryAt, queue.getRetryTimestamp());
    // Exactly one scheduled alarm fires at retryAt, so the second scheduleRetry did not add a
    // duplicate at that time.
    assertEquals(1, shadowOf(alarms).getScheduledAlarms().stream().filter(a -> a.triggerAtTime == retryAt).count());
  }

  @Test
  public void moduleRequestsAreRefusedWhileTheModulesKillSwitchIsOn() throws Exception {
    String packageName = "com.example.modules";
    installed(packageName);
    // A single module name is sent for both the install and the delete request.
    String[] modules = {"feature"};

    run(new Intent("install_modules").putExtra("package_name", packageName).putExtra("module_names", modules));
    // No flag is overridden in this test, and both requests end with the MODULARITY_API_DISABLED
    // failure category.
    assertEquals("MODULARITY_API_DISABLED", newest(packageName).getSnapshot().getFailedCategory(null));
    run(new Intent("delete_modules").putExtra("package_name", packageName).putExtra("module_names", modules));
    // The delete request creates its own record, which is now the newest for the package.
    UpdateInfo delete = newest(packageName);
    assertEquals(Flow.DELETE, delete.getFlow());
    assertEquals("MODULARITY_API_DISABLED", delete.getSnapshot().getFailedCategory(null));
  }

  @Test
  public void networkLimitsChangeOnlyForARunningCatalystDownload() throws Exception {
    ((FeatureFlags) InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app))
        .setOverride("appmanager_enable_update_network_restrictions", TriState.YES);
    // Both records are for the same package and differ only in their downloader API and download
    // id.
    long catalyst = downloading("com.example.network", UseDownloaderApi.CATALYST, -106);
    long android = downloading("com.example.network", UseDownloaderApi.ANDROID, 5);

    // The same request goes to both records: metered allowed, roaming not allowed.
    for (long id : new long[] {catalyst, android}) {
      run(new Intent("update_network_restrictions_id").putExtra("update_id", id)
          .putExtra("allow_over_metered", true).putExtra("allow_over_roaming", false));
    }

    assertTrue(get(catalyst).getSnapshot().getDownloadAllowMetered());
    // The ANDROID download keeps metered off, so only the CATALYST record took the change.
    assertFalse(get(android).getSnapshot().getDownloadAllowMetered());
  }

  @Test
  public void theAppsOwnUpdateInstalledThroughTheProviderSucceedsWhenItsPackageIsReplaced() throws Exception {
    // Uses the app's own package at its current versionCode, so the record describes an update of
    // the app itself.
    int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
    long id = background(() -> store.createInfo(app.getPackageName(), version, ImmutableList.of(), ImmutableSet.of(),
        UpdateInfo.newBuilder()
            .setStateAndTs(UpdateState.INSTALLING, System.currentTimeMillis())
            .setFlow(Flow.UPDATE)
            .withPolicy(Policy.SILENT)
            .setInstallerApi(UseInstallerApi.PROVIDER_V2)
            .build()).getUpdateId());

    // The intent carries no extras; the service finds the INSTALLING record for its own package.
    run(new Intent("my_package_updated"));

    assertEquals(UpdateState.SUCCESS, get(id).getState());
  }

  private long downloading(String packageName, UseDownloaderApi api, long downloadId) throws Exception {
    return background(() -> store.createInfo(packageName, 2, ImmutableList.of(), ImmutableSet.of(),
        UpdateInfo.newBuilder()
            .setStateAndTs(UpdateState.DOWNLOADING, System.currentTimeMillis())
            .setFlow(Flow.UPDATE)
            .withPolicy(Policy.SILENT)
            .setDownloadApi(api)
            .setDownloadId(downloadId)
            .build()).getUpdateId());
  }

  private void installed(String packageName) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.versionCode = 1;
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  private long update(String packageName, UpdateState state) throws Exception {
    return background(() -> store.createInfo(packageName, 2, ImmutableList.of(), ImmutableSet.of(),
        UpdateInfo.newBuilder()
            .setStateAndTs(state, System.currentTimeMillis())
            .setFlow(Flow.UPDATE)
            .withPolicy(Policy.SILENT)
            .build()).getUpdateId());
  }

  /**
   * Picks the record with the highest update id; Optional.get throws NoSuchElementException when
   * the package has no records.
   */
  private UpdateInfo newest(String packageName) throws Exception {
    List<UpdateInfo> updates = background(() -> store.findByName(packageName));
    return updates.stream().max((a, b) -> Long.compare(a.getUpdateId(), b.getUpdateId())).get();
  }

  private UpdateInfo get(long id) throws Exception {
    // Throws NoSuchElementException if no record has this id.
    return background(() -> store.get(id).get());
  }

  /** Runs one request on a worker thread, as the job scheduler runs the service's work. */
  private void run(Intent intent) throws Exception {
    background(() -> {
      service.processWork(intent);
      return null;
    });
  }

  /**
   * Each call makes a fresh single-thread executor and blocks on the result, so an exception in
   * the work surfaces here as an ExecutionException.
   */
  private static <T> T background(Callable<T> work) throws Exception {
    return Executors.newSingleThreadExecutor().submit(work).get();
  }
}
