package com.facebook.oxygen.appmanager.download;

/**
 * Error categories reported by the download components.
 */
public final class DownloadErrors {
  public static final String SERVICE_START_FAILED = "DownloadManagerReceiver_SERVICE_START_FAILED";

  private DownloadErrors() {}
}
