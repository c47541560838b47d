package com.facebook.oxygen.common.downloadmanager.impl;

import android.content.Context;

import com.facebook.oxygen.common.downloadmanager.impl.info.DownloadInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs downloads on this process's download threads. A download is started after its retry delay,
 * and only while its row is runnable.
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
}
