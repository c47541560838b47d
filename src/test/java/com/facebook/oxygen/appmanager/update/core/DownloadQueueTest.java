/*
 * Checks that approving two updates in a row queues the second download behind the first and
 * starts it once the first is cancelled. The test serves a revision 2 APK for each of two
 * preloaded stubs at version 1 from its own local server, runs check_updates, then approves each
 * update in turn, running main-looper and queued work after each approval. Each processWork call
 * and store read goes through QueuedWorkScheduler.offMainThread. The graph.endpoint property and
 * the server are reset in a finally block so a failure does not leave them behind.
 */
package com.facebook.oxygen.appmanager.update.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.localgraph.LocalGraphServer;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Approval;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.common.downloadmanager.HostStatVfs;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import start.Start;

/**
 * Two approvals in a row: the second meets a running download and goes through the queue, which
 * moves on when the first ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QueuedWorkScheduler.class, HostStatVfs.class})
public class DownloadQueueTest {
  // Order matters: the first package's approval starts a download and the second's meets it
  // running.
  private static final String[] PACKAGES = {"com.facebook.lite", "com.facebook.katana"};

  @Test
  public void aSecondApprovalWhileADownloadRunsIsQueued() throws Exception {
    File apks = Files.createTempDirectory("apks").toFile();
    LocalGraphServer server = new LocalGraphServer(apks, 0).start();
    // Set before awaitInit, so the app starts pointed at this server.
    System.setProperty("graph.endpoint", server.getUrl());
    Application app = RuntimeEnvironment.getApplication();
    try {
      Start.awaitInit(app);
      ((RestrictedModeController) InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
          .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
      for (String p : PACKAGES) {
        // Each package gets revision 2, newer than its stub's version 1, with a signature file
        // beside it.
        Files.write(new File(apks, p + "-2.apk").toPath(), ("apk of " + p).getBytes());
        Files.write(new File(apks, p + "-2.apk.ext_signs").toPath(), "c2lnbmF0dXJl".getBytes());
        PackageInfo stub = new PackageInfo();
        stub.packageName = p;
        stub.versionCode = 1;
        stub.applicationInfo = new ApplicationInfo();
        stub.applicationInfo.packageName = p;
        stub.applicationInfo.metaData = new Bundle();
        stub.applicationInfo.metaData.putBoolean("preloaded-stub", true);
        shadowOf(app.getPackageManager()).installPackage(stub);
      }
      UpdateService service = Robolectric.setupService(UpdateService.class);
      UpdateInfoStore store = InjectorRegistry.getInstance(BindingKeys.UPDATE_INFO_STORE, app);
      // check_updates records an update for each stub before any approval is sent.
      QueuedWorkScheduler.offMainThread(() -> {
        service.processWork(new Intent("check_updates"));
        return null;
      });
      for (String p : PACKAGES) {
        long id = QueuedWorkScheduler.offMainThread(() -> store.findByName(p).iterator().next().getUpdateId());
        QueuedWorkScheduler.offMainThread(() -> {
          service.processWork(new Intent("approve_update").putExtra("update_id", id)
              .putExtra("approval", Approval.APPROVED.asInt()));
          return null;
        });
        // Running the looper and queued work after each approval lets the first download start
        // before the second approval arrives.
        shadowOf(Looper.getMainLooper()).idle();
        QueuedWorkScheduler.runAll();
      }
      // The system's download manager keeps the first download running and Robolectric's StatFs
      // reports no free space, so the second is queued.
      assertEquals(UpdateState.DOWNLOADING, state(store, PACKAGES[0]));
      assertEquals(UpdateState.QUEUED_DOWNLOAD, state(store, PACKAGES[1]));
      // When the first ends, the queue starts the second.
      long first = QueuedWorkScheduler.offMainThread(() -> store.findByName(PACKAGES[0]).iterator().next().getUpdateId());
      QueuedWorkScheduler.offMainThread(() -> {
        // Cancelling the first ends its download, which lets the queue move on.
        service.processWork(new Intent("cancel_id").putExtra("update_id", first));
        return null;
      });
      shadowOf(Looper.getMainLooper()).idle();
      QueuedWorkScheduler.runAll();
      // The queued update has been started by the cancellation of the first.
      assertEquals(UpdateState.DOWNLOADING, state(store, PACKAGES[1]));
    } finally {
      System.clearProperty("graph.endpoint");
      server.stop();
    }
  }

  // Reads the state of the first record stored for the package, off the main thread.
  private static UpdateState state(UpdateInfoStore store, String packageName) throws Exception {
    return QueuedWorkScheduler.offMainThread(() -> store.findByName(packageName).iterator().next().getState());
  }
}
