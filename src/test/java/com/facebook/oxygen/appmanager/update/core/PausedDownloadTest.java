/*
 * Runs one update through check_updates and approve_update against its own local server. It then
 * signals a change on the download's content URI and polls the update until its snapshot records
 * the download as paused.
 */
package com.facebook.oxygen.appmanager.update.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.util.TriState;
import com.facebook.inject.InjectorRegistry;
import com.facebook.localgraph.LocalGraphServer;
import com.facebook.oxygen.appmanager.download.HostDownloadManager;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Approval;
import com.facebook.oxygen.common.downloadmanager.HostStatVfs;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import start.Start;

/** With paused downloads tracked, an update whose download the system holds for Wi-Fi is marked paused. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QueuedWorkScheduler.class, HostStatVfs.class, HostDownloadManager.class})
public class PausedDownloadTest {
  private static final String PACKAGE = "com.facebook.lite";

  @Test
  public void aDownloadHeldForWifiIsMarkedPaused() throws Exception {
    File apks = Files.createTempDirectory("apks").toFile();
    // The server's directory holds a version 7 file of plain text and a fixed Base64 text as its
    // signature; neither is a real APK or signature.
    Files.write(new File(apks, PACKAGE + "-7.apk").toPath(), "apk bytes".getBytes());
    Files.write(new File(apks, PACKAGE + "-7.apk.ext_signs").toPath(), "c2lnbmF0dXJl".getBytes());
    LocalGraphServer server = new LocalGraphServer(apks, 0).start();
    System.setProperty("graph.endpoint", server.getUrl());
    // The finally block clears the property and stops the server even when the assertion fails.
    try {
      Application app = RuntimeEnvironment.getApplication();
      Start.awaitInit(app);
      ((RestrictedModeController) InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
          .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
      ((FeatureFlags) InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app))
          .setOverride("appmanager_track_paused_downloads", TriState.YES);
      // A version 1 stub with the preloaded-stub metadata flag is the installed package that
      // check_updates looks at.
      PackageInfo stub = new PackageInfo();
      stub.packageName = PACKAGE;
      stub.versionCode = 1;
      stub.applicationInfo = new ApplicationInfo();
      stub.applicationInfo.metaData = new Bundle();
      stub.applicationInfo.metaData.putBoolean("preloaded-stub", true);
      shadowOf(app.getPackageManager()).installPackage(stub);
      UpdateService service = Robolectric.setupService(UpdateService.class);
      UpdateInfoStore store = InjectorRegistry.getInstance(BindingKeys.UPDATE_INFO_STORE, app);
      // Both requests run in one off-main-thread task; the first update the store lists for the
      // package is the one approved.
      long id = QueuedWorkScheduler.offMainThread(() -> {
        service.processWork(new Intent("check_updates"));
        long updateId = store.findByName(PACKAGE).iterator().next().getUpdateId();
        service.processWork(new Intent("approve_update").putExtra("update_id", updateId)
            .putExtra("approval", Approval.APPROVED.asInt()));
        return updateId;
      });

      // On mobile data the system holds the download for Wi-Fi and tells the downloads' observers.
      long downloadId = QueuedWorkScheduler.offMainThread(() -> store.get(id).get().getSnapshot().getDownloadId(-1L));
      app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/" + downloadId), null);
      boolean paused = false;
      // Polls up to 100 rounds of about 20 ms, roughly two seconds, draining the main looper each
      // time before re-reading the paused flag.
      for (int i = 0; i < 100 && !paused; i++) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
        // download_paused reads as false when the snapshot has no such entry.
        paused = QueuedWorkScheduler.offMainThread(() -> store.get(id).get().getSnapshot().getBoolean("download_paused", false));
      }

      assertTrue(paused);
    } finally {
      System.clearProperty("graph.endpoint");
      server.stop();
    }
  }
}
