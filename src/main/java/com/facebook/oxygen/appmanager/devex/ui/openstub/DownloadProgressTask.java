/*
 * Formats a download's progress as a percentage with two decimals and passes the text to
 * OpenStubFragment.showProgressIn for the fragment held by the parent listener.
 */
package com.facebook.oxygen.appmanager.devex.ui.openstub;

import com.facebook.oxygen.appmanager.download.DownloadInfo;
import com.facebook.preloads.platform.common.util.text.StringUtils;
import com.google.common.base.Optional;

/**
 * Shows the current download progress in percent.
 */
class DownloadProgressTask implements Runnable {
  final Optional<DownloadInfo> progress;
  final OpenStubFragment.DownloadChangeListener parentListener;

  DownloadProgressTask(OpenStubFragment.DownloadChangeListener parentListener, Optional<DownloadInfo> progress) {
    this.parentListener = parentListener;
    this.progress = progress;
  }

  @Override
  public void run() {
    // The Optional must be present, since Guava's get() throws on an absent value.
    DownloadInfo info = progress.get();
    // Both sizes are cast to double before dividing so the ratio is not truncated; 512 of 2048
    // gives 25.00%.
    String msg = StringUtils.format(
        "downloading: %.2f%% ",
        (double) info.currentSize / (double) info.totalSize * 100.0);
    OpenStubFragment.showProgressIn(parentListener.fragment, msg);
  }
}
