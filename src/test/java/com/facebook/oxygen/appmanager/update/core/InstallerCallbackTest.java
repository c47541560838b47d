/*
 * Tests UpdateService's handling of installer results for updates it holds as INSTALLING, using
 * records written straight into the update store and package versions set in the shadow package
 * manager. Helpers create an INSTALLING update with a chosen revision and state timestamp. They
 * deliver a result either as an "install" broadcast to the app or through
 * InstallerCallbackService, then replay every job the scheduler queued through processWork on a
 * worker thread before reading the update back.
 */
package com.facebook.oxygen.appmanager.update.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UseInstallerApi;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import start.Start;

/**
 * The installer's result broadcast reaches UpdateService, which records it on the update; the
 * consistency check settles updates whose result never came.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWorkScheduler.class)
public class InstallerCallbackTest {
  private static final String PACKAGE = "com.example.family.app";
  private Application app;
  private UpdateInfoStore store;
  private UpdateService service;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    store = InjectorRegistry.getInstance(BindingKeys.UPDATE_INFO_STORE, app);
    service = Robolectric.setupService(UpdateService.class);
  }

  @Test
  public void theInstallResultIsRecordedAndASuccessNeedsTheNewVersion() throws Exception {
    // The service's first request runs the one-time consistency check; spend it first.
    run(new Intent("check_consistency"));
    // Version 6 is installed while two updates for revision 7 wait in INSTALLING with a current
    // timestamp.
    install(6);
    long noEffect = installing(7, System.currentTimeMillis());
    long failed = installing(7, System.currentTimeMillis());

    // A success status alone is not enough: the installed version is still 6, below the update's
    // 7, so the update fails.
    assertEquals(UpdateState.FAILED, callback(noEffect, PackageInstaller.STATUS_SUCCESS).getState());
    UpdateInfo update = callback(failed, PackageInstaller.STATUS_FAILURE);
    assertEquals(UpdateState.FAILED, update.getState());
    // The installer's status code is stored on the snapshot as given; -1 is only the default for a
    // missing value.
    assertEquals(PackageInstaller.STATUS_FAILURE, update.getSnapshot().getInstallerErrorCode(-1));

    // Once version 7 is installed, the same success status settles a new update as SUCCESS.
    install(7);
    long done = installing(7, System.currentTimeMillis());
    assertEquals(UpdateState.SUCCESS, callback(done, PackageInstaller.STATUS_SUCCESS).getState());
  }

  @Test
  public void theOlderCallbackServiceHandsTheResultOnAsWell() throws Exception {
    run(new Intent("check_consistency"));
    install(6);
    long failed = installing(7, System.currentTimeMillis());

    // The older service handles the intent; the update is read only after the loop below replays
    // the work it queued.
    Robolectric.buildIntentService(InstallerCallbackService.class, new Intent("install")
        .putExtra("update_id", failed).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE))
        .create().handleIntent();
    // Replays queued jobs from the front, in order; a job queued during a run is picked up by the
    // same loop.
    while (!QueuedWorkScheduler.work.isEmpty()) {
      run(QueuedWorkScheduler.work.remove(0).getIntent());
    }

    assertEquals(UpdateState.FAILED, get(failed).getState());
  }

  @Test
  public void theConsistencyCheckSettlesInstallsThatGotNoResult() throws Exception {
    // Installed version 7 against four INSTALLING updates: revision 7 matches it, revision 6 is
    // older, and the two revision 8 updates differ only in their state timestamp.
    install(7);
    long installed = installing(7, System.currentTimeMillis());
    long newer = installing(6, System.currentTimeMillis());
    long waiting = installing(8, System.currentTimeMillis());
    // Timestamp 1 is one millisecond after the epoch, so this update is long expired while the one
    // stamped now is not.
    long expired = installing(8, 1);

    // This is the service's first request in this test, so the consistency check runs here.
    run(new Intent("check_consistency"));

    assertEquals(UpdateState.SUCCESS, get(installed).getState());
    assertEquals(UpdateState.FAILED, get(newer).getState());
    // A newer revision with a recent timestamp is left INSTALLING, still waiting for its result.
    assertEquals(UpdateState.INSTALLING, get(waiting).getState());
    assertEquals(UpdateState.FAILED, get(expired).getState());

    // With the package gone, the per-update check moves the waiting update out of INSTALLING; the
    // test checks only that, not which state it lands in.
    shadowOf(app.getPackageManager()).removePackage(PACKAGE);
    run(new Intent("check_consistency_id").putExtra("update_id", waiting));
    assertFalse(get(waiting).getState() == UpdateState.INSTALLING);
  }

  private void install(int versionCode) {
    PackageInfo info = new PackageInfo();
    info.packageName = PACKAGE;
    info.versionCode = versionCode;
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  /**
   * Writes an INSTALLING update with the given revision and timestamp, the UPDATE flow, SILENT
   * policy and the PROVIDER installer API, and returns its new id.
   */
  private long installing(int revision, long stateTs) throws Exception {
    return background(() -> store.createInfo(PACKAGE, revision, ImmutableList.of(), ImmutableSet.of(),
        UpdateInfo.newBuilder()
            .setStateAndTs(UpdateState.INSTALLING, stateTs)
            .setFlow(Flow.UPDATE)
            .withPolicy(Policy.SILENT)
            .setInstallerApi(UseInstallerApi.PROVIDER)
            .build()).getUpdateId());
  }

  private UpdateInfo callback(long id, int status) throws Exception {
    // setPackage limits the broadcast to this app's own receivers; idling the main looper below
    // delivers it.
    app.sendBroadcast(new Intent("install").setPackage(app.getPackageName())
        .putExtra("update_id", id)
        .putExtra(PackageInstaller.EXTRA_STATUS, status));
    shadowOf(Looper.getMainLooper()).idle();
    while (!QueuedWorkScheduler.work.isEmpty()) {
      run(QueuedWorkScheduler.work.remove(0).getIntent());
    }
    return get(id);
  }

  /** Runs one request on a worker thread, as the job scheduler runs the service's work. */
  private void run(Intent intent) throws Exception {
    background(() -> {
      service.processWork(intent);
      return null;
    });
  }

  private UpdateInfo get(long id) throws Exception {
    return background(() -> store.get(id).get());
  }

  /**
   * Each call uses a new single-thread executor and waits for the result.
   */
  private static <T> T background(Callable<T> work) throws Exception {
    return Executors.newSingleThreadExecutor().submit(work).get();
  }
}
