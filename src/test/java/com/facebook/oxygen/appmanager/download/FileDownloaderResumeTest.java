/*
 * Runs FileDownloader's in-process downloads against a LocalGraphServer that serves an apk from a
 * temporary directory, with QueuedWorkScheduler and HostStatVfs shadowed. setUp leaves restricted
 * mode, forces the catalyst flag on, writes the apk and looks up the downloader, and each test
 * enqueues through the downloader off the main thread. Three tests then poll the row's
 * download_status through the downloads content provider until it reaches the state they expect.
 * The fourth only reads the downloader's list of all downloads.
 */
package com.facebook.oxygen.appmanager.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.common.util.TriState;
import com.facebook.inject.InjectorRegistry;
import com.facebook.localgraph.LocalGraphServer;
import com.facebook.oxygen.appmanager.update.database.UpdateInfoStore;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Flow;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.Policy;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UpdateState;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract.UseDownloaderApi;
import com.facebook.oxygen.common.downloadmanager.HostStatVfs;
import com.facebook.oxygen.common.downloadmanager.contract.DownloadContract;
import com.facebook.oxygen.common.downloadmanager.impl.DownloadDispatcher;
import com.facebook.oxygen.common.downloadmanager.impl.DownloadIdleService;
import com.facebook.oxygen.common.downloadmanager.impl.DownloadRecovery;
import com.facebook.oxygen.common.downloadmanager.impl.info.DownloadInfoReader;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.common.jobschedulerid.JobSchedulerId;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import start.Start;

/**
 * FileDownloader's in-process downloads from the local server: one that a process death cut short
 * asks, when downloads are recovered, for the rest of the file and appends it to the bytes already
 * stored; one allowed only on unmetered networks waits on mobile data and runs once Wi-Fi comes,
 * or once the user consents to mobile data for its update.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QueuedWorkScheduler.class, HostStatVfs.class})
public class FileDownloaderResumeTest {
  private Application app;
  // These are the bytes the server serves and the results are compared with: 10000 of them from a
  // Random seeded with 7, so the same on each run.
  private byte[] apk;
  // Temporary directory that LocalGraphServer serves; its file name matches the /apk/ path in the
  // tests' URLs.
  private File apks;
  private FileDownloader downloader;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Init comes first. The next steps leave restricted mode as for accepted terms and force the
    // catalyst flag on, before the downloader is looked up.
    Start.awaitInit(app);
    ((RestrictedModeController) InjectorRegistry.getInstance(BindingKeys.RESTRICTED_MODE_CONTROLLER, app))
        .exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
    ((FeatureFlags) InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app))
        .setOverride("appmanager_enable_catalyst", TriState.YES);
    apk = new byte[10000];
    new Random(7).nextBytes(apk);
    apks = Files.createTempDirectory("apks").toFile();
    Files.write(new File(apks, "com.example.family.app-2.apk").toPath(), apk);
    downloader = InjectorRegistry.getInstance(BindingKeys.FILE_DOWNLOADER, app);
  }

  @Test
  public void anInterruptedDownloadFetchesOnlyTheRest() throws Exception {
    // A free port is found by binding port 0 and closing the socket, so nothing listens there when
    // the download first runs. The server starts on this same port later.
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }

    // The server is not up yet: the first attempt fails and waits for a retry.
    long id = background(() -> downloader.enqueue(new FileDownloader.DownloadConfig(true,
        "http://127.0.0.1:" + port + "/apk/com.example.family.app-2.apk", "resume/app.apk", apk.length,
        true, true, Extras.empty())));
    // Rows of the downloads table are addressed by the normalized id, while the downloader's own
    // calls take the id as enqueue returned it.
    Uri row = ContentUris.withAppendedId(DownloadContract.DownloadsTable.CONTENT_URI, DownloadIds.normalizeId(id));
    // Polls up to 400 times, 50 ms apart (about 20 s), for status 194, the state the comment above
    // calls waiting for a retry.
    for (int i = 0; i < 400 && status(app, row) != 194; i++) {
      Thread.sleep(50);
    }
    assertEquals(194, status(app, row));
    // The process dies (once the failed attempt has scheduled its retry): the retry goes with it,
    // and it leaves 4000 bytes stored and the row still running.
    Thread.sleep(1000);
    // Cancelling through DownloadDispatcher drops the scheduled retry, as the process death would.
    DownloadDispatcher.cancel(app, DownloadInfoReader.loadDownloadInfo(app, DownloadIds.normalizeId(id)));
    // 4000 zero bytes are written at the download's path under the download directory. The row
    // gets status 192 and 4000 bytes of progress, so recovery finds a running download with part
    // of its file stored.
    byte[] stored = new byte[4000];
    Files.write(new File(downloader.getDownloadDirectory(), "resume/app.apk").toPath(), stored);
    ContentValues running = new ContentValues();
    running.put("download_status", 192);
    running.put("progress_current_bytes", stored.length);
    app.getContentResolver().update(row, running, null, null);

    // The server starts on the port chosen above, so the URL stored in the row now reaches it.
    LocalGraphServer server = new LocalGraphServer(apks, port).start();
    try {
      background(() -> {
        ((DownloadRecovery) InjectorRegistry.getInstance(BindingKeys.DOWNLOAD_RECOVERY, app)).resumeDownloads();
        return null;
      });
      DownloadInfo info = background(() -> downloader.getDownloadInfo(id).get());
      // Each round idles the main looper so work posted to it runs, then reads the download's info
      // again, for up to 400 rounds of 50 ms.
      for (int i = 0; i < 400 && info.status != DownloadStatus.STATUS_SUCCESSFUL; i++) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
        info = background(() -> downloader.getDownloadInfo(id).get());
      }

      assertEquals(DownloadStatus.STATUS_SUCCESSFUL, info.status);
      // In the expected file, bytes 0 to 3999 are the stored zeros and bytes 4000 to 9999 are the
      // apk's last 6000. A download that fetched the whole file again would put the apk's own
      // first 4000 bytes there and fail the comparison.
      byte[] expected = Arrays.copyOf(stored, apk.length);
      System.arraycopy(apk, stored.length, expected, stored.length, apk.length - stored.length);
      assertArrayEquals(expected, Files.readAllBytes(new File(Uri.parse(info.localUri.get()).getPath()).toPath()));
    } finally {
      server.stop();
    }
  }

  @Test
  public void aWifiOnlyDownloadWaitsOnMobileDataAndRunsOnceWifiComes() throws Exception {
    LocalGraphServer server = new LocalGraphServer(apks, 0).start();
    try {
      long id = background(() -> downloader.enqueue(new FileDownloader.DownloadConfig(true,
          server.getUrl() + "/apk/com.example.family.app-2.apk", "wifi/app.apk", apk.length,
          false, true, Extras.empty())));
      Uri row = ContentUris.withAppendedId(DownloadContract.DownloadsTable.CONTENT_URI, DownloadIds.normalizeId(id));
      // Read straight after enqueue returns, with no polling, and the row is already held for
      // Wi-Fi. Of the boolean arguments, only the fifth differs from the first test's.
      assertEquals(DownloadContract.Status.QUEUED_FOR_WIFI, status(app, row));
      // The network job that waits for the download must ask the scheduler for an unmetered
      // network.
      JobInfo job = app.getSystemService(JobScheduler.class)
          .getPendingJob(JobSchedulerId.DOWNLOAD_MANAGER_NETWORK_JOB_ID.jobId());
      assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());

      // Wi-Fi comes, and the job scheduler runs the job that waits for it.
      shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
          null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
      // DownloadIdleService is created by Robolectric and given onStartJob with the pending job's
      // id and extras, as the job scheduler would. The other JobParameters arguments are null, 0
      // or false.
      Robolectric.buildService(DownloadIdleService.class).create().get().onStartJob(new JobParameters(
          null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
      for (int i = 0; i < 400 && status(app, row) != DownloadContract.Status.SUCCESS; i++) {
        Thread.sleep(50);
      }

      assertEquals(DownloadContract.Status.SUCCESS, status(app, row));
    } finally {
      server.stop();
    }
  }

  @Test
  public void mobileDataConsentReleasesAHeldCatalystDownload() throws Exception {
    ((FeatureFlags) InjectorRegistry.getInstance(BindingKeys.FEATURE_FLAGS, app))
        .setOverride("appmanager_enable_update_network_restrictions", TriState.YES);
    // The network-restrictions flag, set just above, is on before enqueue. With the fifth and
    // sixth boolean arguments false, the row is again held for Wi-Fi.
    LocalGraphServer server = new LocalGraphServer(apks, 0).start();
    try {
      long id = background(() -> downloader.enqueue(new FileDownloader.DownloadConfig(true,
          server.getUrl() + "/apk/com.example.family.app-2.apk", "consent/app.apk", apk.length,
          false, false, Extras.empty())));
      Uri row = ContentUris.withAppendedId(DownloadContract.DownloadsTable.CONTENT_URI, DownloadIds.normalizeId(id));
      assertEquals(DownloadContract.Status.QUEUED_FOR_WIFI, status(app, row));
      PackageInfo installed = new PackageInfo();
      installed.packageName = "com.example.family.app";
      // The package is installed at versionCode 1, and the update record below names version 2.
      installed.versionCode = 1;
      shadowOf(app.getPackageManager()).installPackage(installed);
      UpdateInfoStore store = InjectorRegistry.getInstance(BindingKeys.UPDATE_INFO_STORE, app);
      // The update record is DOWNLOADING, a silent UPDATE flow on the CATALYST downloader,
      // pointing at this download's id. Its update id goes into the consent broadcast.
      long updateId = background(() -> store.createInfo("com.example.family.app", 2, ImmutableList.of(),
          ImmutableSet.of(), UpdateInfo.newBuilder()
              .setStateAndTs(UpdateState.DOWNLOADING, System.currentTimeMillis())
              .setFlow(Flow.UPDATE).withPolicy(Policy.SILENT)
              .setDownloadApi(UseDownloaderApi.CATALYST).setDownloadId(id).build()).getUpdateId());

      // The user consents to mobile data from the update notification, as it sends its action.
      app.sendBroadcast(new Intent("com.facebook.appmanager.NOTIFICATION_MOBILE_CONSENT_ACTION")
          .setPackage(app.getPackageName()).putExtra("update_id", updateId)
          .putExtra("package_name", "com.example.family.app").putExtra("download_allow_metered", true));
      // Idling delivers the broadcast, and runAll then runs the work the shadowed scheduler has
      // collected before the row is polled.
      shadowOf(Looper.getMainLooper()).idle();
      QueuedWorkScheduler.runAll();
      for (int i = 0; i < 400 && status(app, row) != DownloadContract.Status.SUCCESS; i++) {
        Thread.sleep(50);
      }

      assertEquals(DownloadContract.Status.SUCCESS, status(app, row));
    } finally {
      server.stop();
    }
  }

  @Test
  public void theListOfAllDownloadsGivesACatalystDownloadItsOwnExtras() throws Exception {
    // No server is started for this URL. The test only reads the listing, so the download need not
    // finish.
    long id = background(() -> downloader.enqueue(new FileDownloader.DownloadConfig(true,
        "http://127.0.0.1:1/apk/com.example.family.app-2.apk", "listed/app.apk", apk.length,
        true, true, Extras.builder().putLong("update_id", 5).build())));

    // The listed entry is matched on downloadId, and get throws if the download is missing from
    // the list.
    DownloadInfo listed = background(() -> downloader.getAllDownloads()).stream()
        .filter(info -> info.downloadId == id).findFirst().get();
    // The default -1 differs from 5, so a missing update_id fails the assertion.
    assertEquals(5, listed.extras.getLong("update_id", -1));
  }

  private static int status(Application app, Uri row) {
    try (Cursor cursor = app.getContentResolver().query(row, null, null, null, null)) {
      // Reads download_status of the row, or -1 when the query finds no row.
      return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("download_status")) : -1;
    }
  }

  private static <T> T background(Callable<T> work) throws Exception {
    // Each call makes a new single-thread executor and blocks on get, so the caller waits for the
    // result. A failure in the callable comes back wrapped in ExecutionException.
    return Executors.newSingleThreadExecutor().submit(work).get();
  }
}
