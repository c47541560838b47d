package com.facebook.oxygen.appmanager.download;

/**
 * Fired when progress for a download has changed.
 *
 * @see DownloadProgressDispatcher
 */
public interface DownloadProgressListener {
    void onChanged(long downloadId);
}
