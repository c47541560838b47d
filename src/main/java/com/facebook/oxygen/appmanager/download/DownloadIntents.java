package com.facebook.oxygen.appmanager.download;

/**
 * The action and extra under which DownloadManagerReceiver hands a completed download to
 * {@link DownloadService}.
 */
public final class DownloadIntents {
  public static final String ACTION_HANDLE_DOWNLOAD =
      "com.facebook.oxygen.appmanager.download.HANDLE_DOWNLOAD";
  public static final String EXTRA_DOWNLOAD_ID = "download_id";

  private DownloadIntents() {}
}
