/*
 * Callback handed the info of a finished multi-file download.
 */
package com.facebook.oxygen.appmanager.download.multifile;

public interface MultiFileDownloadCompleteListener {
  public void onComplete(MultiFileDownloadInfo downloadInfo);
}
