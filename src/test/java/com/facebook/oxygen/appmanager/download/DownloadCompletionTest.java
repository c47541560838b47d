/*
 * Sends download-complete broadcasts to the app and follows what its receivers do with them. A
 * system completion with a download id starts DownloadService, whose onHandleIntent is then run
 * off the main thread; afterwards FileDownloader's extras for that id must mark the completion
 * event as sent. Broadcasts without an id start no service and queue nothing. The in-process
 * action with an id adds work to the shadowed QueuedWorkScheduler, whose list the tests compare
 * before and after.
 */
package com.facebook.oxygen.appmanager.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.common.jobqueue.QueuedWorkScheduler;
import java.io.File;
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

/** Download completion broadcasts reaching FileDownloader through the app's receivers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = QueuedWorkScheduler.class)
public class DownloadCompletionTest {
  private static final String IN_PROCESS_COMPLETE =
      "com.facebook.oxygen.downloadmanager.DOWNLOAD_COMPLETE";

  private Application app;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Start.awaitInit(app);
  }

  @Test
  public void downloadManagerCompletionIsHandedToFileDownloaderThroughDownloadService()
      throws Exception {
    // The host's download manager has finished a download.
    DownloadManager downloadManager = app.getSystemService(DownloadManager.class);
    long id = downloadManager.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/a.apk"))
        .setDestinationUri(Uri.fromFile(new File(app.getExternalFilesDir(null), "a.apk"))));
    // The shadow request is marked successful before the broadcast, so status queries of the
    // download find it finished.
    shadowOf(shadowOf(downloadManager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    // Receivers run on the main looper, and idling it delivers the broadcast before the started
    // service is read.
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
    // The service is only created here; its onHandleIntent is called directly with the very intent
    // that was started.
    DownloadService service = Robolectric.buildService(DownloadService.class, started).create().get();
    offMain(() -> {
      service.onHandleIntent(started);
      return null;
    });

    FileDownloader fileDownloader =
        InjectorRegistry.getInstance(BindingIds.BindingKeys.FILE_DOWNLOADER, app);
    assertTrue(offMain(() -> fileDownloader.getExtras(id))
        .getBoolean("private_state_is_completion_event_sent", false));
  }

  @Test
  public void aCompletionWithoutDownloadIdStartsNothing() {
    // The work list is read through the class, so each test compares against its size before the
    // broadcasts, not against zero.
    int queued = QueuedWorkScheduler.work.size();
    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    app.sendBroadcast(new Intent(IN_PROCESS_COMPLETE).setPackage(app.getPackageName()));
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(null, shadowOf(app).getNextStartedService());
    assertEquals(queued, QueuedWorkScheduler.work.size());
  }

  @Test
  public void inProcessCompletionQueuesTheDownloadCallback() {
    int queued = QueuedWorkScheduler.work.size();
    app.sendBroadcast(new Intent(IN_PROCESS_COMPLETE).setPackage(app.getPackageName())
        .putExtra("extra_download_id", 7L));
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(QueuedWorkScheduler.work.size() > queued);
  }

  /** FileDownloader refuses the main thread, as its callers run it off it. */
  private static <T> T offMain(Callable<T> call) throws Exception {
    return Executors.newSingleThreadExecutor().submit(call).get();
  }
}
