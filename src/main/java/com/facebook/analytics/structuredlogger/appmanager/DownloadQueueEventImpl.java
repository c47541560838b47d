/*
 * Implements the appmanager_download_queue structured event as one BaseEvent that is also its own
 * builder. The chain is short: eventType returns RunningDownloadsStep, runningDownloads opens
 * DownloadQueueEventBuilder, and the version, device, storage and extras setters can then be
 * called in any order. Every setter writes one fixed key through put and returns this. isSampled
 * and log pass straight to BaseEvent, and create obtains the named event from the logger without a
 * sampling config.
 */
package com.facebook.analytics.structuredlogger.appmanager;

import com.facebook.analytics.structuredlogger.base.BaseEvent;
import com.facebook.analytics.structuredlogger.base.Event;
import com.facebook.analytics.structuredlogger.base.StructuredLogger;

import java.util.Map;

/** Implementation of {@link DownloadQueueEvents} */
final class DownloadQueueEventImpl<T> extends BaseEvent
    implements DownloadQueueEvents,
        DownloadQueueEvents.DownloadQueueEventBuilder,
        DownloadQueueEvents.RunningDownloadsStep {

  private DownloadQueueEventImpl(Event eventFromFactory) {
    super(eventFromFactory);
  }

  static <T> DownloadQueueEventImpl create(final StructuredLogger loggerFromFactory) {
    // The string passed to createEvent is the event name; the one-argument overload supplies no
    // sampling config.
    return new DownloadQueueEventImpl<T>(loggerFromFactory.createEvent("appmanager_download_queue"));
  }

  @Override
  public boolean isSampled() {
    return super.isSampled();
  }

  @Override
  public void log() {
    super.log();
  }

  @Override
  public RunningDownloadsStep eventType(String eventTypeValue) {
    // Only one required step follows eventType, so two calls reach the optional builder.
    return putEventType(eventTypeValue);
  }

  @Override
  public DownloadQueueEventBuilder runningDownloads(Long runningDownloadsValue) {
    // runningDownloads fills the last required field, written under the key running_downloads, and
    // returns the builder.
    return putRunningDownloads(runningDownloadsValue);
  }

  @Override
  public DownloadQueueEventBuilder appManagerVersionCode(Long appManagerVersionCodeValue) {
    return putAppManagerVersionCode(appManagerVersionCodeValue);
  }

  @Override
  public DownloadQueueEventBuilder appManagerVersionName(String appManagerVersionNameValue) {
    return putAppManagerVersionName(appManagerVersionNameValue);
  }

  @Override
  public DownloadQueueEventBuilder inVersionCode(Long inVersionCodeValue) {
    return putInVersionCode(inVersionCodeValue);
  }

  @Override
  public DownloadQueueEventBuilder inVersionName(String inVersionNameValue) {
    return putInVersionName(inVersionNameValue);
  }

  @Override
  public DownloadQueueEventBuilder appManagerRemoved(Boolean appManagerRemovedValue) {
    return putAppManagerRemoved(appManagerRemovedValue);
  }

  @Override
  public DownloadQueueEventBuilder deviceModelName(String deviceModelNameValue) {
    return putDeviceModelName(deviceModelNameValue);
  }

  @Override
  public DownloadQueueEventBuilder deviceBrand(String deviceBrandValue) {
    return putDeviceBrand(deviceBrandValue);
  }

  @Override
  public DownloadQueueEventBuilder deviceManufacturer(String deviceManufacturerValue) {
    return putDeviceManufacturer(deviceManufacturerValue);
  }

  @Override
  public DownloadQueueEventBuilder storageAvailable(Long storageAvailableValue) {
    return putStorageAvailable(storageAvailableValue);
  }

  @Override
  public DownloadQueueEventBuilder estimateStorageForActiveDownloads(
      Long estimateStorageForActiveDownloadsValue) {
    // The Long storage values are passed through unchanged; this class applies no unit conversion.
    return putEstimateStorageForActiveDownloads(estimateStorageForActiveDownloadsValue);
  }

  @Override
  public DownloadQueueEventBuilder currentDownloadSize(Long currentDownloadSizeValue) {
    return putCurrentDownloadSize(currentDownloadSizeValue);
  }

  @Override
  public DownloadQueueEventBuilder extras(Map extrasValue) {
    // The raw Map parameter still overrides the interface's Map<String, String> method, since both
    // erase to Map.
    return putExtras(extrasValue);
  }

  public DownloadQueueEventImpl putEventType(String value) {
    put("event_type", value);
    return this;
  }

  public DownloadQueueEventImpl putRunningDownloads(Long value) {
    put("running_downloads", value);
    return this;
  }

  public DownloadQueueEventImpl putAppManagerVersionCode(Long value) {
    // The version and removed fields use the short keys am_vc, am_vn, in_vc, in_vn and am_rm
    // rather than their method names.
    put("am_vc", value);
    return this;
  }

  public DownloadQueueEventImpl putAppManagerVersionName(String value) {
    put("am_vn", value);
    return this;
  }

  public DownloadQueueEventImpl putInVersionCode(Long value) {
    put("in_vc", value);
    return this;
  }

  public DownloadQueueEventImpl putInVersionName(String value) {
    put("in_vn", value);
    return this;
  }

  public DownloadQueueEventImpl putAppManagerRemoved(Boolean value) {
    put("am_rm", value);
    return this;
  }

  public DownloadQueueEventImpl putDeviceModelName(String value) {
    put("device_model_name", value);
    return this;
  }

  public DownloadQueueEventImpl putDeviceBrand(String value) {
    put("device_brand", value);
    return this;
  }

  public DownloadQueueEventImpl putDeviceManufacturer(String value) {
    put("device_manufacturer", value);
    return this;
  }

  public DownloadQueueEventImpl putStorageAvailable(Long value) {
    put("storage_available", value);
    return this;
  }

  public DownloadQueueEventImpl putEstimateStorageForActiveDownloads(Long value) {
    // This key keeps the full field name estimate_storage_for_active_downloads, unlike the
    // shortened version keys.
    put("estimate_storage_for_active_downloads", value);
    return this;
  }

  public DownloadQueueEventImpl putCurrentDownloadSize(Long value) {
    put("current_download_size", value);
    return this;
  }

  public DownloadQueueEventImpl putExtras(Map<String, String> value) {
    put("extras", value);
    return this;
  }
}
