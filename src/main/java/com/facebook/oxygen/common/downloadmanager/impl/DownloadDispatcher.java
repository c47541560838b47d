package com.facebook.oxygen.common.downloadmanager.impl;

import android.app.job.JobInfo;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.oxygen.common.downloadmanager.contract.DownloadContract;
import com.facebook.oxygen.common.downloadmanager.impl.info.DownloadInfo;
import com.facebook.oxygen.common.downloadmanager.impl.info.DownloadInfoReader;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs downloads on this process's download threads. A download is started after its retry delay,
 * and only while its row is runnable and the device has the network the row requires; otherwise it
 * is held (waiting for network, or queued for Wi-Fi) until a job finds that network.
 */
public class DownloadDispatcher {
    public static final Random RANDOM = new Random();

    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    private static final Map<Long, ScheduledFuture<?>> scheduled = new HashMap<>();

    /**
     * Replaces an earlier schedule of the same download, so each id runs at most once at a time.
     */
    public static synchronized void schedule(Context context, DownloadInfo downloadInfo) {
        cancel(context, downloadInfo);
        if (!downloadInfo.isRunnable()) {
            return;
        }
        int held = heldStatus(context, downloadInfo.getNetworkRequirement());
        if (held != 0) {
            downloadInfo.setStatus(held);
            if (downloadInfo.saveActiveToProvider(context) > 0) {
                DownloadIdleService.scheduleNetwork(context, downloadInfo.getNetworkRequirement());
            }
            return;
        }
        DownloadThread thread =
                new DownloadThread(context.getApplicationContext(), downloadInfo.getId());
        scheduled.put(
                downloadInfo.getId(),
                executor.schedule(thread, downloadInfo.getRetryDelay(), TimeUnit.MILLISECONDS));
    }

    /**
     * Drops a download that has not started yet. A running one is not interrupted; it finds its
     * row stopped when it saves.
     */
    public static synchronized void cancel(Context context, DownloadInfo downloadInfo) {
        ScheduledFuture<?> future = scheduled.remove(downloadInfo.getId());
        if (future != null) {
            future.cancel(false);
        }
    }

    /** Dispatches again the downloads held for their network. */
    public static void resumeHeld(Context context) {
        Cursor cursor = context.getContentResolver().query(DownloadContract.DownloadsTable.CONTENT_URI,
                null, "download_status IN (?, ?)",
                new String[] {
                    String.valueOf(DownloadContract.Status.WAITING_FOR_NETWORK),
                    String.valueOf(DownloadContract.Status.QUEUED_FOR_WIFI)
                },
                null);
        if (cursor == null) {
            return;
        }
        try {
            DownloadInfoReader reader = new DownloadInfoReader(context.getContentResolver(), cursor);
            while (cursor.moveToNext()) {
                schedule(context, reader.readDownloadInfo());
            }
        } finally {
            cursor.close();
        }
    }

    /** The status a download waits in on the active network, or 0 if that network carries it. */
    private static int heldStatus(Context context, int networkRequirement) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return DownloadContract.Status.WAITING_FOR_NETWORK;
        }
        return networkRequirement == JobInfo.NETWORK_TYPE_UNMETERED && manager.isActiveNetworkMetered()
                ? DownloadContract.Status.QUEUED_FOR_WIFI : 0;
    }
}
