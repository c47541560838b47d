package com.facebook.oxygen.appmanager.ui.progress;

import com.facebook.oxygen.appmanager.download.DownloadProgressListener;
import com.facebook.oxygen.appmanager.download.multifile.MultiFileDownloadChangeListener;

/** Progress events that the trackers hand on. */
public final class ProgressEvents {

  /**
   * Hears progress of a single-file or a multi-file download, so one listener serves either
   * tracker.
   */
  public interface ProgressListener extends DownloadProgressListener, MultiFileDownloadChangeListener {}

  private ProgressEvents() {}
}
