package com.facebook.oxygen.appmanager.download;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The host's system DownloadManager, which Robolectric's shadow only records: an enqueued request
 * is fetched from its URI (with its headers) into its destination file on a host thread, its
 * status, reason and bytes are reported through the cursor that query returns, and
 * ACTION_DOWNLOAD_COMPLETE with its id is sent to the app when it succeeds or fails. A failed HTTP
 * request reports its HTTP status as the reason, as the system's does.
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {
  private static final Map<Long, Download> downloads = new ConcurrentHashMap<>();

  /** What the system's download provider keeps for one download. */
  static class Download {
    volatile int status = DownloadManager.STATUS_PENDING;
    volatile int reason;
    volatile long total = -1;
    volatile long bytes;
    volatile long modified = System.currentTimeMillis();

    void set(int status, int reason) {
      this.reason = reason;
      this.modified = System.currentTimeMillis();
      this.status = status;
    }
  }

  @Implementation
  @Override
  protected long enqueue(DownloadManager.Request request) {
    long id = super.enqueue(request);
    Download download = new Download();
    downloads.put(id, download);
    ShadowRequest shadow = Shadow.extract(request);
    Application app = RuntimeEnvironment.getApplication();
    Thread thread = new Thread(() -> fetch(app, id, shadow, download), "HostDownloadManager-" + id);
    thread.setDaemon(true);
    thread.start();
    return id;
  }

  /** Removes the downloads and deletes their files. */
  @Implementation
  @Override
  protected int remove(long... ids) {
    for (long id : ids) {
      DownloadManager.Request request = getRequest(id);
      if (request != null && downloads.remove(id) != null) {
        new File(((ShadowRequest) Shadow.extract(request)).getDestination().getPath()).delete();
      }
    }
    return super.remove(ids);
  }

  /** The rows of the query's downloads (all when it names none), with the columns the app reads. */
  @Implementation
  @Override
  protected Cursor query(DownloadManager.Query query) {
    MatrixCursor rows = new MatrixCursor(new String[] {
        DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
        DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI,
        DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
        DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP});
    try (Cursor requests = super.query(query)) {
      while (requests.moveToNext()) {
        long id = requests.getLong(requests.getColumnIndex(DownloadManager.COLUMN_ID));
        Download d = downloads.get(id);
        if (d == null) {
          continue;
        }
        ShadowRequest request = Shadow.extract(getRequest(id));
        rows.addRow(new Object[] {id, d.status, d.reason, request.getUri().toString(),
            request.getDestination().toString(), d.total, d.bytes, d.modified});
      }
    }
    return rows;
  }

  private static void fetch(Application app, long id, ShadowRequest request, Download download) {
    download.set(DownloadManager.STATUS_RUNNING, 0);
    try {
      HttpURLConnection connection =
          (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
      for (Pair<String, String> header : request.getRequestHeaders()) {
        connection.addRequestProperty(header.first, header.second);
      }
      int code = connection.getResponseCode();
      if (code >= 400) {
        download.set(DownloadManager.STATUS_FAILED, code);
      } else {
        download.total = connection.getContentLengthLong();
        try (InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(request.getDestination().getPath())) {
          byte[] buffer = new byte[8192];
          for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            download.bytes += n;
          }
        }
        download.total = download.bytes;
        download.set(DownloadManager.STATUS_SUCCESSFUL, 0);
      }
    } catch (IOException e) {
      download.set(DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR);
    }
    new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(
        new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
  }
}
