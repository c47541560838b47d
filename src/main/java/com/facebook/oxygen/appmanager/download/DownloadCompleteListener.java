package com.facebook.oxygen.appmanager.download;

/**
 * Listener interface for events fired when a download completes
 *
 * see DownloadCompleteDispatcher
 */
public interface DownloadCompleteListener {
  /**
   * @param info the final download info for this download
   */
  void onDownloadComplete(DownloadInfo info);
}
