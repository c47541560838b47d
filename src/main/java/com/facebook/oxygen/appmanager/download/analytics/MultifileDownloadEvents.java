/*
 * Shared analytics event types for the start, completion and removal of a multifile download. All
 * three use the "multifile_download" category, so callers log against these constants instead of
 * building event types themselves.
 */
package com.facebook.oxygen.appmanager.download.analytics;

import com.facebook.analytics2.logger.EventType;

/**
 * Defines analytics events for multifile download logging.
 */
public class MultifileDownloadEvents {

  public static final EventType startedEvent =
      EventType.create("multifile_download", "oxygen_multifile_download_started");

  public static final EventType completeEvent =
      EventType.create("multifile_download", "oxygen_multifile_download_complete");

  public static final EventType removedEvent =
      EventType.create("multifile_download", "oxygen_multifile_download_removed");
}
