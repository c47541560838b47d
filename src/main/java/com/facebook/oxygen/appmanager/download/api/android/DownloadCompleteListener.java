package com.facebook.oxygen.appmanager.download.api.android;

/**
 * Listeners called when download is complete.
 */
public interface DownloadCompleteListener {
  /**
   * Called once per listener for each completion broadcast that carries a download id.
   */
  void onDownloadComplete(long downloadId);

}
