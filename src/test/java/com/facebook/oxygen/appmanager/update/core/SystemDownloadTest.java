/*
 * Starts a class-wide local server that serves a 9-byte text file as version 7 of the package. The
 * one test installs a version 1 stub, runs check_updates, allows a metered download on the update
 * found and approves it. It then polls until the update is final and checks that the download
 * completed with all 9 bytes while the later check failed the update with the JAR category.
 */
package com.facebook.oxygen.appmanager.update.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectorRegistry;
import com.facebook.localgraph.LocalGraphServer;
import com.facebook.oxygen.appmanager.download.HostDownloadManager;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Approval;
import com.facebook.oxygen.common.downloadmanager.HostStatVfs;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import start.Start;

/**
 * With default flags an approved update downloads through the system DownloadManager (played by
 * the host's), whose completion broadcast moves the update on past the download.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QueuedWorkScheduler.class, HostStatVfs.class, HostDownloadManager.class})
public class SystemDownloadTest {
  private static final String PACKAGE = "com.facebook.lite";
  private static LocalGraphServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    File apks = Files.createTempDirectory("apks").toFile();
    // "apk bytes" is 9 ASCII bytes, the size the test later expects the download to report.
    Files.write(new File(apks, PACKAGE + "-7.apk").toPath(), "apk bytes".getBytes());
    // The signature file holds a fixed Base64 text rather than a real signature.
    Files.write(new File(apks, PACKAGE + "-7.apk.ext_signs").toPath(), "c2lnbmF0dXJl".getBytes());
    server = new LocalGraphServer(apks, 0).start();
    // Set for the whole class and cleared in stopServer before the server stops.
    System.setProperty("graph.endpoint", server.getUrl());
  }

  @AfterClass
  public static void stopServer() {
    System.clearProperty("graph.endpoint");
    server.stop();
  }

  @Test
  public void anApprovedUpdateIsDownloadedThroughTheSystemDownloadManager() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    ((RestrictedModeController) InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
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

    // check_updates, the metered-network consent and the approval run in one background task, so
    // the consent is committed before the approval request.
    long id = background(() -> {
      service.processWork(new Intent("check_updates"));
      // Takes the first update the store lists for the package.
      UpdateInfo found = store.findByName(PACKAGE).iterator().next();
      // The user allows mobile data, the device's network; otherwise the request waits for Wi-Fi.
      found.newEditor().setDownloadAllowMetered(true).commit();
      long updateId = found.getUpdateId();
      service.processWork(new Intent("approve_update").putExtra("update_id", updateId)
          .putExtra("approval", Approval.APPROVED.asInt()));
      return updateId;
    });
    UpdateInfo update = background(() -> store.get(id).get());
    // Polls up to 100 rounds of about 50 ms, idling the main looper and running queued work before
    // each re-read, until the update is final.
    for (int i = 0; i < 100 && !update.getState().isFinal(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      QueuedWorkScheduler.runAll();
      Thread.sleep(50);
      update = background(() -> store.get(id).get());
    }

    // The server's file is no APK: the verification of the downloaded file refuses it.
    assertEquals(DownloadManager.STATUS_SUCCESSFUL, update.getSnapshot().getDownloadStatus(-1));
    // 9 is the length of the "apk bytes" text written in startServer.
    assertEquals(9L, update.getSnapshot().getLong("download_current_size", -1));
    assertEquals("UPDATE_INVALID_JAR_FILE", update.getSnapshot().getFailedCategory(null));
  }

  // Each call uses a new single-thread executor and waits for the result.
  private static <T> T background(Callable<T> work) throws Exception {
    return Executors.newSingleThreadExecutor().submit(work).get();
  }
}
