/*
 * Declares the typed builder for appmanager_download_queue. eventType leads to the single
 * RunningDownloadsStep, whose runningDownloads call returns DownloadQueueEventBuilder for the
 * optional version, device, storage and extras fields. Factory.create hands back the
 * package-private implementation.
 */
package com.facebook.analytics.structuredlogger.appmanager;

import com.facebook.analytics.structuredlogger.base.EventBuilder;
import com.facebook.analytics.structuredlogger.base.StructuredEvent;
import com.facebook.analytics.structuredlogger.base.StructuredLogger;

import java.util.Map;

/** Structured logger class for event: appmanager_download_queue */
public interface DownloadQueueEvents extends StructuredEvent {
  RunningDownloadsStep eventType(String value);

  /** Factory for {@link DownloadQueueEvents} */
  class Factory {
    public static DownloadQueueEvents create(StructuredLogger downloadQueueEventLogger) {
      // Passes the logger to DownloadQueueEventImpl.create, which requests the event without a
      // sampling config.
      return DownloadQueueEventImpl.create(downloadQueueEventLogger);
    }
  }
  /** Builder interface for {@link DownloadQueueEvents} */
  public interface DownloadQueueEventBuilder extends EventBuilder<DownloadQueueEvents> {
    DownloadQueueEventBuilder appManagerVersionCode(Long value);

    DownloadQueueEventBuilder appManagerVersionName(String value);

    DownloadQueueEventBuilder inVersionCode(Long value);

    DownloadQueueEventBuilder inVersionName(String value);

    DownloadQueueEventBuilder appManagerRemoved(Boolean value);

    DownloadQueueEventBuilder deviceModelName(String value);

    DownloadQueueEventBuilder deviceBrand(String value);

    DownloadQueueEventBuilder deviceManufacturer(String value);

    /**
     * The three storage fields are boxed Longs, so each can be left unset or given null.
     */
    DownloadQueueEventBuilder storageAvailable(Long value);

    DownloadQueueEventBuilder estimateStorageForActiveDownloads(Long value);

    DownloadQueueEventBuilder currentDownloadSize(Long value);

    DownloadQueueEventBuilder extras(Map<String, String> value);
  }

  /**
   * This is the only step interface, and its method is the only way from eventType to the builder.
   */
  public interface RunningDownloadsStep {
    DownloadQueueEventBuilder runningDownloads(Long value);
  }
}
