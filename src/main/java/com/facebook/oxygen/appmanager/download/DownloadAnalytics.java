package com.facebook.oxygen.appmanager.download;

/**
 * Analytics constants used by the oxygen download framework
 */

public class DownloadAnalytics {
  /**
   * Logged by the consistency checker for each unclaimed download it removes.
   */
  public static final com.facebook.analytics2.logger.EventType cleanupLogger =
      com.facebook.analytics2.logger.EventType.create("periodic_cleanup",
          "oxygen_file_cleaned");
}
