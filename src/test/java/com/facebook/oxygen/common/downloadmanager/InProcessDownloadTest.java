/*
 * Runs the app's DownloadManagerWrapper against a JDK HttpServer bound to loopback on a free port.
 * HostStatVfs shadows Os so free-space checks report the host's temp directory. The server answers
 * /app.apk with BODY and every other path with 404. Each test enqueues a download into a file
 * under filesDir, then awaitStatus waits for the wrapper's completion broadcast before query reads
 * the download's row.
 */
package com.facebook.oxygen.common.downloadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.oxygen.common.downloadmanager.client.DownloadManagerWrapper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The in-process download manager fetching from the test's own loopback server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostStatVfs.class)
public class InProcessDownloadTest {
  private static final byte[] BODY = "apk bytes".getBytes();

  private HttpServer server;
  private Application app;
  private DownloadManagerWrapper downloads;

  @Before
  public void setUp() throws Exception {
    // Port 0 picks a free port; a backlog of 0 leaves the queue size to the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      boolean found = exchange.getRequestURI().getPath().equals("/app.apk");
      // A length of -1 sends a 404 with no body, and 200 declares BODY's exact length.
      exchange.sendResponseHeaders(found ? 200 : 404, found ? BODY.length : -1);
      // Closing the body stream ends the exchange, including the empty 404 one.
      try (OutputStream out = exchange.getResponseBody()) {
        if (found) {
          out.write(BODY);
        }
      }
    });
    server.start();
    app = RuntimeEnvironment.getApplication();
    downloads = InjectorRegistry.getInstance(BindingIds.BindingKeys.DOWNLOAD_MANAGER_WRAPPER, app);
  }

  @After
  public void tearDown() {
    // Stops at once; the 0 means no wait for open exchanges.
    server.stop(0);
  }

  @Test
  public void downloadsToThePathAndBroadcastsCompletion() throws Exception {
    File target = new File(app.getFilesDir(), "app.apk");
    long id = enqueue("/app.apk", target);

    assertEquals(DownloadManager.STATUS_SUCCESSFUL, awaitStatus(id));
    assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
    // The completion broadcast must be addressed to this app's own package.
    assertEquals(app.getPackageName(), completion(id).getPackage());
  }

  @Test
  public void httpErrorFailsWithItsCode() throws Exception {
    File target = new File(app.getFilesDir(), "missing.apk");
    long id = enqueue("/missing.apk", target);

    assertEquals(DownloadManager.STATUS_FAILED, awaitStatus(id));
    try (Cursor cursor = query(id)) {
      // The reason column carries the HTTP status code of the failed response.
      assertEquals(404, cursor.getInt(cursor.getColumnIndex("reason")));
    }
    // A failed download leaves no file at the target path.
    assertFalse(target.exists());
  }

  private long enqueue(String path, File target) {
    InetSocketAddress address = server.getAddress();
    Uri uri = Uri.parse("http://" + address.getHostString() + ":" + address.getPort() + path);
    return downloads.enqueue(
        new DownloadManagerWrapper.DownloadEnqueueRequest(uri).setDestinationUri(Uri.fromFile(target)));
  }

  private Cursor query(long id) {
    Cursor cursor = downloads.query(new DownloadManagerWrapper.DownloadQueryRequest().setDownloadId(id));
    // Positioned on the only row; the caller closes the cursor.
    cursor.moveToFirst();
    return cursor;
  }

  /** Waits for the completion broadcast of the download, then reads its status. */
  private int awaitStatus(long id) throws InterruptedException {
    // Polls up to 100 × 50 ms = 5 s, idling the main looper so queued work runs. If no broadcast
    // arrives, the status is read anyway and the test's assertion fails.
    for (int i = 0; i < 100 && completion(id) == null; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    try (Cursor cursor = query(id)) {
      return cursor.getInt(cursor.getColumnIndex("download_status"));
    }
  }

  private Intent completion(long id) {
    // Matches on the completion action and the download id; the -1 default means a broadcast
    // without an id never matches.
    return shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> "com.facebook.oxygen.downloadmanager.DOWNLOAD_COMPLETE".equals(i.getAction()))
        .filter(i -> i.getLongExtra("extra_download_id", -1) == id)
        .findFirst().orElse(null);
  }
}
