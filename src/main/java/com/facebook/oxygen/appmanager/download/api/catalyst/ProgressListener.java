package com.facebook.oxygen.appmanager.download.api.catalyst;

/**
 * Provides a mechanism to listen for download progress event notifications.
 */
public interface ProgressListener {
    /**
     * Called when a progress update for the specified download id is available.
     */
    public void onProgress(long id);
}
