/*
 * Immutable holder pairing the per-file download configs of a multi-file download with the extras
 * it starts with.
 */
package com.facebook.oxygen.appmanager.download.multifile;

import com.facebook.oxygen.appmanager.download.FileDownloader;
import com.facebook.oxygen.common.extras.Extras;
import com.google.common.collect.ImmutableList;

public class MultiFileDownloadConfig {
  public final ImmutableList<FileDownloader.DownloadConfig> downloadConfigs;
  public final Extras initialExtras;

  public MultiFileDownloadConfig(
      final ImmutableList<FileDownloader.DownloadConfig> downloadConfigs,
      final Extras initialExtras) {
    this.downloadConfigs = downloadConfigs;
    this.initialExtras = initialExtras;
  }

  @Override
  public String toString() {
    String downloadConfigsString =
        "downloadConfigs=" + downloadConfigs.toString();
    String initialExtrasString =
        "initialExtras=" + initialExtras.toString();
    return "MultiFileDownloadConfig{" + downloadConfigsString + initialExtrasString + "}";
  }
}
