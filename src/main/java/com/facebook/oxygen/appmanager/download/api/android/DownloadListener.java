package com.facebook.oxygen.appmanager.download.api.android;

/**
 * Provides a mechanism to listen for download progress event notifications.
 */
public interface DownloadListener {
    /**
     * Called when a progress update for the specified download id is available.
     */
    public void onProgress(long id);
}
