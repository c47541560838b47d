/*
 * Thread-safe snapshot of one download's state, filled by a ProgressTracker's refreshProgress and
 * read by the UI. The id is fixed at construction, while status, reason, metered permission and
 * byte counts are replaced together by update. Every accessor and formatter is synchronized on the
 * instance, so a reader inside one call never sees half of an update. Until the first update, all
 * counters read as zero and the flag as false.
 */
package com.facebook.oxygen.appmanager.ui.progress;

import com.facebook.oxygen.appmanager.download.DownloadReason;
import com.facebook.oxygen.appmanager.download.DownloadStatus;
import com.google.common.collect.ImmutableMap;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadProgress {
    /**
     * Identifies the download in the downloader the tracker wraps; it never changes after
     * construction.
     */
    private final long downloadId;
    /**
     * Raw int codes, turned into readable names only by DownloadStatus.stringify and
     * DownloadReason.stringify when formatting.
     */
    private final AtomicInteger status;
    private final AtomicInteger reason;
    private final AtomicBoolean allowedOverMetered;
    private final AtomicLong totalBytes;
    private final AtomicLong currentBytes;

    public DownloadProgress(long downloadId) {
        this.downloadId = downloadId;

        this.status = new AtomicInteger();
        this.reason = new AtomicInteger();
        this.allowedOverMetered = new AtomicBoolean();
        this.totalBytes = new AtomicLong();
        this.currentBytes = new AtomicLong();
    }

    /**
     * All five values are written under the instance lock, so a synchronized getter or formatter
     * sees either all old or all new values.
     */
    public synchronized void update(
            int status,
            int reason,
            boolean allowedOverMetered,
            long totalBytes,
            long currentBytes) {
        this.status.set(status);
        this.reason.set(reason);
        this.allowedOverMetered.set(allowedOverMetered);
        this.totalBytes.set(totalBytes);
        this.currentBytes.set(currentBytes);
    }

    public synchronized long getDownloadId() {
        return this.downloadId;
    }

    public synchronized int getStatus() {
        return this.status.get();
    }

    public synchronized int getReason() {
        return this.reason.get();
    }

    public synchronized boolean isAllowedOverMetered() {
        return this.allowedOverMetered.get();
    }

    public synchronized long getTotalBytes() {
        return this.totalBytes.get();
    }

    public synchronized long getCurrentBytes() {
        return this.currentBytes.get();
    }

    @Override
    public synchronized String toString() {
        // The progress entry is an integer percent, for example 512 of 2,048 bytes gives 25; a
        // zero total prints 0 instead of dividing.
        return com.google.common.base.MoreObjects.toStringHelper(DownloadProgress.class)
                .add("status", DownloadStatus.stringify(this.status.get()))
                .add("reason", DownloadReason.stringify(this.reason.get()))
                .add("allowedOverMetered", this.allowedOverMetered.get())
                .add("currentBytes", this.currentBytes.get())
                .add("totalBytes", this.totalBytes.get())
                .add("progress", totalBytes.get() != 0 ? currentBytes.get() * 100 / totalBytes.get() : 0L)
                .toString();
    }

    /**
     * Reads both counters once under the lock and builds a string map of status, reason and
     * percent only; byte counts and the metered flag are left out. A zero total gives progress
     * "0", and 750 of 1,000 gives "75".
     */
    public synchronized ImmutableMap<String, String> asMap() {
        long currentBytes = this.currentBytes.get();
        long totalBytes = this.totalBytes.get();
        long progress = 0;
        if (totalBytes != 0) {
            progress = currentBytes * 100 / totalBytes;
        }

        return ImmutableMap.of(
                "status",
                DownloadStatus.stringify(this.status.get()),
                "reason",
                DownloadReason.stringify(this.reason.get()),
                "progress",
                Long.toString(progress));
    }

}
