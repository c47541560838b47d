package com.facebook.oxygen.appmanager.download;

/**
 * Classes that know how to claim downloads should implement this
 * interface.
 */
public interface DownloadFilter {
  /**
   * Returning true claims the download; the consistency checker removes downloads that no filter
   * accepts.
   */
  boolean accepts(DownloadInfo downloadInfo);
}
