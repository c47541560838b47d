package com.facebook.oxygen.appmanager.download.multifile;

import com.facebook.oxygen.appmanager.download.DownloadInfo;

/**
 * Listens to download complete events from download operations that are part of a multi file download in
 * {@link MultiFileDownloader}.
 */
public interface MultiFileSingleDownloadCompleteListener {
    /**
     * Callback method for notifying the listener that one of the underlying downloads has completed.
     * Note that this does not necessarily imply that the entire multi file download is completed.
     */
    void onSingleDownloadComplete(MultiFileDownloadInfo download, DownloadInfo underlyingDownload);
}
