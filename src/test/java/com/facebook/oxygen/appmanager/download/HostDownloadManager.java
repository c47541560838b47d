package com.facebook.oxygen.appmanager.download;

import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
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
 * request reports its HTTP status as the reason, as the system's does. A request that the device's
 * active network may not carry (its allowed network types, metered, roaming) is held PAUSED with
 * the system's reason until a CONNECTIVITY_ACTION finds a network that may.
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {
  private static final Map<Long, Download> downloads = new ConcurrentHashMap<>();
  private static Application listening;

  /** What the system's download provider keeps for one download. */
  static class Download {
    volatile int status = DownloadManager.STATUS_PENDING;
    volatile int reason;
    volatile long total = -1;
    volatile long bytes;
    volatile long modified = System.currentTimeMillis();
    ShadowRequest request;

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
    download.request = Shadow.extract(request);
    downloads.put(id, download);
    Application app = RuntimeEnvironment.getApplication();
    synchronized (HostDownloadManager.class) {
      if (listening != app) {
        listening = app;
        app.registerReceiver(new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            downloads.forEach((held, d) -> start(app, held, d));
          }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_EXPORTED);
      }
    }
    start(app, id, download);
    return id;
  }

  /** Fetches a pending or held download if the active network may carry it, else holds it. */
  private static synchronized void start(Application app, long id, Download download) {
    if (download.status != DownloadManager.STATUS_PENDING && download.status != DownloadManager.STATUS_PAUSED) {
      return;
    }
    int reason = heldFor(app, download.request);
    download.set(reason != 0 ? DownloadManager.STATUS_PAUSED : DownloadManager.STATUS_RUNNING, reason);
    if (reason == 0) {
      Thread thread = new Thread(() -> fetch(app, id, download.request, download), "HostDownloadManager-" + id);
      thread.setDaemon(true);
      thread.start();
    }
  }

  /** Why the active network may not carry the request now, as the system's reason; 0 if it may. */
  private static int heldFor(Application app, ShadowRequest request) {
    ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
    NetworkInfo info = manager.getActiveNetworkInfo();
    NetworkCapabilities caps = info == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
    if (caps == null || !info.isConnected() || info.isRoaming() && !request.getAllowedOverRoaming()) {
      return DownloadManager.PAUSED_WAITING_FOR_NETWORK;
    }
    int type = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        ? DownloadManager.Request.NETWORK_WIFI : DownloadManager.Request.NETWORK_MOBILE;
    boolean metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    return (request.getAllowedNetworkTypes() & type) == 0 || metered && !request.getAllowedOverMetered()
        ? DownloadManager.PAUSED_QUEUED_FOR_WIFI : 0;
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
