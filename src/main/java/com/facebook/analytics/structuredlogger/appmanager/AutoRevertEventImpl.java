/*
 * Implements the appmanager_auto_revert_event structured event as a single BaseEvent that also
 * implements every step of its builder chain. create asks the logger for the named event. Each
 * setter then writes a fixed key via put and returns this, typed as the next step. So eventType,
 * revertableType, count and countType must come first, in that order, and then the optional
 * version, device, snapshot and extras fields may be set in any order before log; isSampled and
 * log delegate to BaseEvent.
 */
package com.facebook.analytics.structuredlogger.appmanager;

import com.facebook.analytics.structuredlogger.base.BaseEvent;
import com.facebook.analytics.structuredlogger.base.Event;
import com.facebook.analytics.structuredlogger.base.StructuredLogger;

import java.util.Map;

/** Implementation of {@link AutoRevertEvents} */
final class AutoRevertEventImpl<T> extends BaseEvent
    implements AutoRevertEvents,
        AutoRevertEvents.CountStep,
        AutoRevertEvents.CountTypeStep,
        AutoRevertEvents.AutoRevertEventBuilder,
        AutoRevertEvents.RevertableTypeStep {

  private AutoRevertEventImpl(Event eventFromFactory) {
    super(eventFromFactory);
  }

  static <T> AutoRevertEventImpl create(final StructuredLogger loggerFromFactory) {
    // The one-argument createEvent is used, so no sampling config is supplied for this event.
    return new AutoRevertEventImpl<T>(loggerFromFactory.createEvent("appmanager_auto_revert_event"));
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
  public RevertableTypeStep eventType(String eventTypeValue) {
    // Returns RevertableTypeStep, so revertableType is the only call allowed next.
    return putEventType(eventTypeValue);
  }

  @Override
  public CountStep revertableType(String revertableTypeValue) {
    return putRevertableType(revertableTypeValue);
  }

  @Override
  public CountTypeStep count(Long countValue) {
    // count is the one required Long field and is written under the key count.
    return putCount(countValue);
  }

  @Override
  public AutoRevertEventBuilder countType(String countTypeValue) {
    // Finishes the required steps and opens AutoRevertEventBuilder.
    return putCountType(countTypeValue);
  }

  @Override
  public AutoRevertEventBuilder appManagerVersionCode(Long appManagerVersionCodeValue) {
    return putAppManagerVersionCode(appManagerVersionCodeValue);
  }

  @Override
  public AutoRevertEventBuilder appManagerVersionName(String appManagerVersionNameValue) {
    return putAppManagerVersionName(appManagerVersionNameValue);
  }

  @Override
  public AutoRevertEventBuilder inVersionCode(Long inVersionCodeValue) {
    return putInVersionCode(inVersionCodeValue);
  }

  @Override
  public AutoRevertEventBuilder inVersionName(String inVersionNameValue) {
    return putInVersionName(inVersionNameValue);
  }

  @Override
  public AutoRevertEventBuilder appManagerRemoved(Boolean appManagerRemovedValue) {
    return putAppManagerRemoved(appManagerRemovedValue);
  }

  @Override
  public AutoRevertEventBuilder deviceModelName(String deviceModelNameValue) {
    return putDeviceModelName(deviceModelNameValue);
  }

  @Override
  public AutoRevertEventBuilder deviceBrand(String deviceBrandValue) {
    return putDeviceBrand(deviceBrandValue);
  }

  @Override
  public AutoRevertEventBuilder deviceManufacturer(String deviceManufacturerValue) {
    return putDeviceManufacturer(deviceManufacturerValue);
  }

  @Override
  public AutoRevertEventBuilder previousSnapshot(Map previousSnapshotValue) {
    // Takes a raw Map although the interface declares Map<String, String>; both erase to the same
    // signature, so this still overrides it.
    return putPreviousSnapshot(previousSnapshotValue);
  }

  @Override
  public AutoRevertEventBuilder newSnapshot(Map newSnapshotValue) {
    return putNewSnapshot(newSnapshotValue);
  }

  @Override
  public AutoRevertEventBuilder extras(Map extrasValue) {
    return putExtras(extrasValue);
  }

  public AutoRevertEventImpl putEventType(String value) {
    put("event_type", value);
    return this;
  }

  public AutoRevertEventImpl putRevertableType(String value) {
    put("revertable_type", value);
    return this;
  }

  public AutoRevertEventImpl putCount(Long value) {
    put("count", value);
    return this;
  }

  public AutoRevertEventImpl putCountType(String value) {
    put("count_type", value);
    return this;
  }

  public AutoRevertEventImpl putAppManagerVersionCode(Long value) {
    put("am_vc", value);
    return this;
  }

  public AutoRevertEventImpl putAppManagerVersionName(String value) {
    put("am_vn", value);
    return this;
  }

  public AutoRevertEventImpl putInVersionCode(Long value) {
    put("in_vc", value);
    return this;
  }

  public AutoRevertEventImpl putInVersionName(String value) {
    put("in_vn", value);
    return this;
  }

  public AutoRevertEventImpl putAppManagerRemoved(Boolean value) {
    put("am_rm", value);
    return this;
  }

  public AutoRevertEventImpl putDeviceModelName(String value) {
    put("device_model_name", value);
    return this;
  }

  public AutoRevertEventImpl putDeviceBrand(String value) {
    put("device_brand", value);
    return this;
  }

  public AutoRevertEventImpl putDeviceManufacturer(String value) {
    put("device_manufacturer", value);
    return this;
  }

  public AutoRevertEventImpl putPreviousSnapshot(Map<String, String> value) {
    // The snapshots are written under prev_snapshot and new_snapshot, which differ from the method
    // names.
    put("prev_snapshot", value);
    return this;
  }

  public AutoRevertEventImpl putNewSnapshot(Map<String, String> value) {
    put("new_snapshot", value);
    return this;
  }

  /**
   * Each put method returns this, which lets the step methods above return it as whichever step
   * interface comes next.
   */
  public AutoRevertEventImpl putExtras(Map<String, String> value) {
    put("extras", value);
    return this;
  }
}
