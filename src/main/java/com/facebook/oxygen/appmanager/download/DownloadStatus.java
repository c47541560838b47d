/*
 * Maps Android DownloadManager status ints to enum members and back, with STATUS_UNKNOWN (-1) and
 * STATUS_INVALID_CODE (0) as sentinels. fromInt scans the members and falls back to
 * STATUS_INVALID_CODE with a warning for a code no member carries. stringify keeps the raw code
 * only in that case, so stringify(99) gives "STATUS_INVALID_CODE:99" while stringify(-1) gives
 * "STATUS_UNKNOWN".
 */
package com.facebook.oxygen.appmanager.download;

import android.app.DownloadManager;

import com.facebook.debug.log.DebugLogger;

public enum DownloadStatus {

    STATUS_PENDING(DownloadManager.STATUS_PENDING),
    STATUS_RUNNING(DownloadManager.STATUS_RUNNING),
    STATUS_PAUSED(DownloadManager.STATUS_PAUSED),
    STATUS_SUCCESSFUL(DownloadManager.STATUS_SUCCESSFUL),
    STATUS_FAILED(DownloadManager.STATUS_FAILED),
    /**
     * FileDownloader's status mappings return this for any platform status outside the five known
     * values.
     */
    STATUS_UNKNOWN(-1),
    STATUS_INVALID_CODE(0);

    private static final String TAG = "DownloadStatus";
    private final int mDownloadStatusId;

    private DownloadStatus(int downloadReasonId) {
        mDownloadStatusId = downloadReasonId;
    }

    public int asInt() {
        return mDownloadStatusId;
    }

    public static DownloadStatus fromInt(int code) {
        for (DownloadStatus status : values()) {
            if (status.asInt() == code) {
                return status;
            }
        }
        DebugLogger.warn(TAG, "Invalid Download TokenStatus: %d", code);
        return STATUS_INVALID_CODE;
    }

    public static String stringify(int code) {
        DownloadStatus status = fromInt(code);
        return (status == STATUS_INVALID_CODE ? status.name() + ":" + code : status.name());
    }
}
