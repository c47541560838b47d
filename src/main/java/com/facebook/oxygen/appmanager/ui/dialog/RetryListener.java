package com.facebook.oxygen.appmanager.ui.dialog;

/** The user asked to try the download again. */
public interface RetryListener {
  void retryDownload();
}
