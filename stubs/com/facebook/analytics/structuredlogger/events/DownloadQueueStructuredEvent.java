// Stand-in for the maker's structured logging library: the generated download queue event.
package com.facebook.analytics.structuredlogger.events;

import com.facebook.analytics.structuredlogger.base.BaseEvent;
import com.facebook.analytics.structuredlogger.base.Event;
import com.facebook.analytics.structuredlogger.base.StructuredEvent;
import com.facebook.analytics.structuredlogger.base.StructuredLogger;

import java.util.Map;

/** A download queue decision (enqueue, start, failure ...) with the queue counts at that time. */
public class DownloadQueueStructuredEvent extends BaseEvent implements StructuredEvent {

  public static final class Factory {
    private Factory() {}

    public static DownloadQueueStructuredEvent create(StructuredLogger logger) {
      return new DownloadQueueStructuredEvent(logger.createEvent("oxygen_download_queue"));
    }
  }

  DownloadQueueStructuredEvent(Event event) {
    super(event);
  }

  public DownloadQueueStructuredEvent eventType(String value) {
    put("event_type", value);
    return this;
  }

  public DownloadQueueStructuredEvent presetUpdateId(Long value) {
    put("preset_update_id", value);
    return this;
  }

  public DownloadQueueStructuredEvent queuedCount(Long value) {
    put("queued_count", value);
    return this;
  }

  public DownloadQueueStructuredEvent failedCount(Long value) {
    put("failed_count", value);
    return this;
  }

  public DownloadQueueStructuredEvent runningCount(Long value) {
    put("running_count", value);
    return this;
  }

  public DownloadQueueStructuredEvent amVersionCode(Long value) {
    put("am_version_code", value);
    return this;
  }

  public DownloadQueueStructuredEvent amVersionName(String value) {
    put("am_version_name", value);
    return this;
  }

  public DownloadQueueStructuredEvent inVersionCode(Long value) {
    put("in_version_code", value);
    return this;
  }

  public DownloadQueueStructuredEvent inVersionName(String value) {
    put("in_version_name", value);
    return this;
  }

  public DownloadQueueStructuredEvent restrictedMode(Boolean value) {
    put("restricted_mode", value);
    return this;
  }

  public DownloadQueueStructuredEvent model(String value) {
    put("model", value);
    return this;
  }

  public DownloadQueueStructuredEvent brand(String value) {
    put("brand", value);
    return this;
  }

  public DownloadQueueStructuredEvent manufacturer(String value) {
    put("manufacturer", value);
    return this;
  }

  public DownloadQueueStructuredEvent params(Map<String, String> value) {
    put("params", value);
    return this;
  }
}
