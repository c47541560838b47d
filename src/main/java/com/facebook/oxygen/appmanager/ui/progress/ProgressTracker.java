package com.facebook.oxygen.appmanager.ui.progress;

/**
 * Abstraction of single file progress tracker and a multifile progress tracker.
 */
public interface ProgressTracker {
    /**
     * Adds a listener that will be interested in progress updates for download corresponding to
     * update id.
     *
     * @param downloadInfoId download info id, it could correspond to multi file download info id or
     * single file download info id
     * @param listener listener to be notified of progress updates.
     */
    void addListener(long downloadInfoId, ProgressEvents.ProgressListener listener);

    /**
     * Removes an already registered listener.
     */
    void removeListener(long downloadInfoId, ProgressEvents.ProgressListener listener);

    /**
     * Updates DownloadProgress object
     */
    void refreshProgress(DownloadProgress progress);
}
