package com.facebook.oxygen.appmanager.download.api.catalyst;

/**
 * Provides a mechanism to listen for the download complete event
 * notifications.
 */
public interface DownloadCompleteListener {
    /**
     * Called when a download complete event for the specified download id
     * is received.
     */
    public void onDownloadComplete(long id);
}
