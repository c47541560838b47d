/*
 * Drives multi-file downloads end to end against a loopback HTTP server that setUp starts on a
 * free port. Each download call goes through offMain, off the main thread. After a download
 * starts, runCompletions waits until enough download-complete broadcasts have been recorded, then
 * hands each queued job-queue work item to the job service so completion handling runs. The tests
 * then read the combined download info and check status, total size, file contents, progress
 * listeners and the completion flag. QueuedWorkScheduler.work is static shared state, so setUp
 * clears it before each test.
 */
package com.facebook.oxygen.appmanager.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloadConfig;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloadInfo;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloader;
import com.facebook.oxygen.common.downloadmanager.HostStatVfs;
import com.facebook.oxygen.common.extras.Extras;
import androidx.core.app.JobIntentService;
import com.facebook.oxygen.common.jobqueue.JobQueueService;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeController;
import com.facebook.oxygen.common.restrictedmode.RestrictedModeException;
import com.facebook.oxygen.common.restrictedmode.UnrestrictedExitMode;
import com.google.common.collect.ImmutableList;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import start.Start;

/**
 * A multi-file download through the app's wiring: MultiFileDownloader and FileDownloader enqueue
 * in the in-process download manager, which fetches from this test's loopback server; its
 * completion broadcasts reach the Catalyst receiver, the job queue and FileDownloader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {QueuedWorkScheduler.class, HostStatVfs.class})
public class MultiFileDownloadTest {
  // Response bodies for the two served paths; as ASCII text they are 8 and 15 bytes long, so a
  // finished pair totals 23 bytes.
  private static final byte[] BASE = "base apk".getBytes();
  private static final byte[] SPLIT = "split apk bytes".getBytes();

  private HttpServer server;
  /** The server answers once this is open (a test that listens to progress opens it after adding its listeners). */
  private CountDownLatch listening = new CountDownLatch(0);
  private Application app;
  private FileDownloader fileDownloader;
  private MultiFileDownloader multiFileDownloader;

  @Before
  public void setUp() throws Exception {
    QueuedWorkScheduler.work.clear();
    // Binding to port 0 lets the system pick a free port, so config() must read the real port back
    // from server.getAddress(); a backlog of 0 takes the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      try {
        // With the default zero-count latch this returns at once; the wait is capped at 10
        // seconds, so a test that never counts down still gets answers, only later. An interrupt
        // is restored rather than swallowed.
        listening.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      byte[] body = path.equals("/base.apk") ? BASE : path.equals("/split.apk") ? SPLIT : null;
      // Any path other than the two known ones gets 404, and a length of -1 tells the server there
      // is no body; this is how /gone.apk fails in aMissingFileFailsTheWholeDownload.
      exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
      try (OutputStream out = exchange.getResponseBody()) {
        if (body != null) {
          out.write(body);
        }
      }
    });
    server.start();
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
    fileDownloader = InjectorRegistry.getInstance(BindingIds.BindingKeys.FILE_DOWNLOADER, app);
    multiFileDownloader =
        InjectorRegistry.getInstance(BindingIds.BindingKeys.MULTI_FILE_DOWNLOADER, app);
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  @Test
  public void downloadsEveryFileReportsProgressAndCompletesOnce() throws Exception {
    // Without this the downloader refuses to enqueue, as restrictedModeRefusesTheDownload shows.
    leaveRestrictedMode();
    // Holds every server response until the listeners below are registered, so no file can
    // progress or finish before it is being listened to.
    listening = new CountDownLatch(1);
    long id = offMain(() -> multiFileDownloader.startDownload(new MultiFileDownloadConfig(
        ImmutableList.of(config("/base.apk", "m/base.apk"), config("/split.apk", "m/split.apk")),
        Extras.empty())));
    Set<Long> progressed = ConcurrentHashMap.newKeySet();
    // Each file config has its own underlying download id, so one listener is added per file.
    for (long fileId : offMain(() -> multiFileDownloader.getUnderlyingDownloadIds(id))) {
      fileDownloader.addListener(fileId, progressed::add);
    }
    // Releases the held responses now that the listeners are in place.
    listening.countDown();

    // Two files, so two completion broadcasts to wait for.
    runCompletions(2);

    MultiFileDownloadInfo info = offMain(() -> multiFileDownloader.getMultiFileDownload(id));
    assertEquals(DownloadStatus.STATUS_SUCCESSFUL, info.status);
    // The combined size is the sum of both bodies: 8 + 15 = 23 bytes.
    assertEquals(BASE.length + SPLIT.length, info.currentSize);
    for (DownloadInfo file : info.downloadInfos) {
      // Each local file must hold exactly the bytes served for its remote path.
      assertArrayEquals(file.remoteUri.endsWith("/split.apk") ? SPLIT : BASE,
          Files.readAllBytes(fileOf(file).toPath()));
    }
    // progressed is a set, so 2 means the listeners were called with two distinct values, not
    // merely twice.
    assertEquals(2, progressed.size());
    // The flag defaults to false when absent, so this passes only if the state bundle records that
    // the completion event was sent.
    assertTrue(offMain(() -> multiFileDownloader.getState(id)).getBoolean("private_state_is_completion_event_sent", false));
  }

  @Test
  public void aMissingFileFailsTheWholeDownload() throws Exception {
    leaveRestrictedMode();
    long id = offMain(() -> multiFileDownloader.startDownload(new MultiFileDownloadConfig(
        ImmutableList.of(config("/base.apk", "f/base.apk"), config("/gone.apk", "f/gone.apk")),
        Extras.empty())));

    runCompletions(2);

    MultiFileDownloadInfo info = offMain(() -> multiFileDownloader.getMultiFileDownload(id));
    // One of the two files answering 404 is enough to mark the whole multi-file download failed.
    assertEquals(DownloadStatus.STATUS_FAILED, info.status);
  }

  @Test
  public void restrictedModeRefusesTheDownload() {
    // No leaveRestrictedMode here, so the fresh device is still restricted; offMain wraps the
    // refusal in ExecutionException, whose cause is checked below.
    ExecutionException refused = assertThrows(ExecutionException.class,
        () -> offMain(() -> fileDownloader.enqueue(config("/base.apk", "r/base.apk"))));
    assertTrue(refused.getCause() instanceof RestrictedModeException);
  }

  /** As when the user accepts the terms. */
  private void leaveRestrictedMode() {
    RestrictedModeController controller =
        InjectorRegistry.getInstance(BindingIds.BindingKeys.RESTRICTED_MODE_CONTROLLER, app);
    controller.exitUnrestricted(UnrestrictedExitMode.USER_INTENT, "tos", "accepted");
  }

  private FileDownloader.DownloadConfig config(String path, String localFile) {
    InetSocketAddress address = server.getAddress();
    return new FileDownloader.DownloadConfig(true,
        "http://" + address.getHostString() + ":" + address.getPort() + path, localFile, -1L,
        true, false, Extras.empty());
  }

  private static File fileOf(DownloadInfo info) {
    // localUri is read with get(), so the download must already have a local file; the path of
    // that URI is the file system path.
    return new File(Uri.parse(info.localUri.get()).getPath());
  }

  /** Waits for the completion work of the given number of downloads, then runs it. */
  private void runCompletions(int downloads) throws Exception {
    // Polls at most 2000 times with 25 ms sleeps, about 50 seconds. Each round idles the main
    // looper so main-thread download work can move on. It stops once the wanted number of
    // completion broadcasts has been seen, and on timeout it falls through without failing.
    for (int i = 0; i < 2000 && completions() < downloads; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(25);
    }
    // One more idle runs anything posted by the last broadcast before the queued work is read.
    shadowOf(Looper.getMainLooper()).idle();
    // As the system does, the job's service takes each work item on a background thread.
    JobQueueService service = Robolectric.setupService(JobQueueService.class);
    // onHandleWork is protected on JobIntentService, so it is reached by reflection and made
    // accessible.
    Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
    onHandleWork.setAccessible(true);
    // Items are taken oldest first and the list is rechecked each pass, so work queued while
    // earlier items are handled also runs.
    while (!QueuedWorkScheduler.work.isEmpty()) {
      Intent work = QueuedWorkScheduler.work.remove(0).getIntent();
      offMain(() -> onHandleWork.invoke(service, work));
    }
  }

  private long completions() {
    // Robolectric records every broadcast sent during the test, so this is a running total of
    // download-complete broadcasts, not a count of new ones.
    return shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> "com.facebook.oxygen.downloadmanager.DOWNLOAD_COMPLETE".equals(i.getAction()))
        .count();
  }

  /** The downloaders refuse the main thread, as the app's callers run them off it. */
  private static <T> T offMain(Callable<T> call) throws Exception {
    // A fresh single-thread executor runs the call and get() blocks until it finishes; an
    // exception thrown by the call comes back wrapped in ExecutionException.
    Future<T> result = Executors.newSingleThreadExecutor().submit(call);
    return result.get();
  }
}
