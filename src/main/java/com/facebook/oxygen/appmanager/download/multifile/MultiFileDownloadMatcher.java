/*
 * Predicate deciding whether a multi-file download is claimed.
 */
package com.facebook.oxygen.appmanager.download.multifile;

public interface MultiFileDownloadMatcher {
  boolean matches(MultiFileDownloadInfo multiFileDownloadInfo);
}
