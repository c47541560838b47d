/*
 * Callback receiving the id of a changed multi-file download.
 */
package com.facebook.oxygen.appmanager.download.multifile;

public interface MultiFileDownloadChangeListener {
  void onChanged(long downloadId);
}
