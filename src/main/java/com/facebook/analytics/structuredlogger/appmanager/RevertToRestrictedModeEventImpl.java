/*
 * Implements the appmanager_revert_to_restricted_mode structured event as one BaseEvent that also
 * implements each step of its builder chain. Unlike the other appmanager events here, create takes
 * a sampling config and forwards it to the two-argument createEvent, with T tying the config to
 * the logger's type. Callers must give eventType, timeSinceNoManagedAppsDetected,
 * currentManagedApps and timeSinceSoftRestrictedModeDetected in that order. Each setter writes one
 * fixed key via put and returns this as the next step, after which the optional fields may follow
 * in any order before log.
 */
package com.facebook.analytics.structuredlogger.appmanager;

import com.facebook.analytics.structuredlogger.base.BaseEvent;
import com.facebook.analytics.structuredlogger.base.Event;
import com.facebook.analytics.structuredlogger.base.StructuredLogger;

import java.util.Map;

/** Implementation of {@link RevertToRestrictedModeEvents} */
final class RevertToRestrictedModeEventImpl<T> extends BaseEvent
    implements RevertToRestrictedModeEvents,
        RevertToRestrictedModeEvents.CurrentManagedAppsStep,
        RevertToRestrictedModeEvents.RevertRestrictedModeBuilder,
        RevertToRestrictedModeEvents.NoManagedAppsStep,
        RevertToRestrictedModeEvents.SoftRestrictedDetectedStep {

  private RevertToRestrictedModeEventImpl(Event eventFromFactory) {
    super(eventFromFactory);
  }

  static <T> RevertToRestrictedModeEventImpl create(
      final StructuredLogger<T> loggerFromFactory, T samplingConfig) {
    // samplingConfig is forwarded unchanged, so the logger alone decides what kind of event comes
    // back.
    return new RevertToRestrictedModeEventImpl<T>(
        loggerFromFactory.createEvent("appmanager_revert_to_restricted_mode", samplingConfig));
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
  public NoManagedAppsStep eventType(String eventTypeValue) {
    // Returns NoManagedAppsStep, so the time since no managed apps were detected must come next.
    return putEventType(eventTypeValue);
  }

  @Override
  public CurrentManagedAppsStep timeSinceNoManagedAppsDetected(
      Long timeSinceNoManagedAppsDetectedValue) {
    return putTimeSinceNoManagedAppsDetected(timeSinceNoManagedAppsDetectedValue);
  }

  @Override
  public SoftRestrictedDetectedStep currentManagedApps(String currentManagedAppsValue) {
    // currentManagedApps is a single String, not a list, written under the key
    // current_managed_apps.
    return putCurrentManagedApps(currentManagedAppsValue);
  }

  @Override
  public RevertRestrictedModeBuilder timeSinceSoftRestrictedModeDetected(
      Long timeSinceSoftRestrictedModeDetectedValue) {
    // This is the fourth and last required field; after it only the RevertRestrictedModeBuilder
    // methods are available.
    return putTimeSinceSoftRestrictedModeDetected(timeSinceSoftRestrictedModeDetectedValue);
  }

  @Override
  public RevertRestrictedModeBuilder appManagerVersionCode(Long appManagerVersionCodeValue) {
    return putAppManagerVersionCode(appManagerVersionCodeValue);
  }

  @Override
  public RevertRestrictedModeBuilder appManagerVersionName(String appManagerVersionNameValue) {
    return putAppManagerVersionName(appManagerVersionNameValue);
  }

  @Override
  public RevertRestrictedModeBuilder inVersionCode(Long inVersionCodeValue) {
    return putInVersionCode(inVersionCodeValue);
  }

  @Override
  public RevertRestrictedModeBuilder inVersionName(String inVersionNameValue) {
    return putInVersionName(inVersionNameValue);
  }

  @Override
  public RevertRestrictedModeBuilder appManagerRemoved(Boolean appManagerRemovedValue) {
    return putAppManagerRemoved(appManagerRemovedValue);
  }

  @Override
  public RevertRestrictedModeBuilder deviceModelName(String deviceModelNameValue) {
    return putDeviceModelName(deviceModelNameValue);
  }

  @Override
  public RevertRestrictedModeBuilder deviceBrand(String deviceBrandValue) {
    return putDeviceBrand(deviceBrandValue);
  }

  @Override
  public RevertRestrictedModeBuilder deviceManufacturer(String deviceManufacturerValue) {
    return putDeviceManufacturer(deviceManufacturerValue);
  }

  @Override
  public RevertRestrictedModeBuilder appManagerSoftRestricted(
      Boolean appManagerSoftRestrictedValue) {
    // appManagerSoftRestricted is written under the short key am_srm.
    return putAppManagerSoftRestricted(appManagerSoftRestrictedValue);
  }

  @Override
  public RevertRestrictedModeBuilder extras(Map extrasValue) {
    // The raw Map parameter still overrides the builder interface's Map<String, String> method,
    // because both erase to Map.
    return putExtras(extrasValue);
  }

  public RevertToRestrictedModeEventImpl putEventType(String value) {
    put("event_type", value);
    return this;
  }

  public RevertToRestrictedModeEventImpl putTimeSinceNoManagedAppsDetected(Long value) {
    // The Long durations are passed through as given; this class applies no unit.
    put("time_since_no_managed_apps_detected", value);
    return this;
  }

  public RevertToRestrictedModeEventImpl putCurrentManagedApps(String value) {
    put("current_managed_apps", value);
    return this;
  }

  public RevertToRestrictedModeEventImpl putTimeSinceSoftRestrictedModeDetected(Long value) {
    put("time_since_soft_restricted_mode_detected", value);
    return this;
  }

  public RevertToRestrictedModeEventImpl putAppManagerVersionCode(Long value) {
    put("am_vc", value);
    return this;
  }

  public RevertToRestrictedModeEventImpl putAppManagerVersionName(String value) {
    put("am_vn", value);
    return this;
  }

  public RevertToRestrictedModeEventImpl putInVersionCode(Long value) {
    put("in_vc", value);
    return this;
  }

  public RevertToRestrictedModeEventImpl putInVersionName(String value) {
    put("in_vn", value);
    return this;
  }

  public RevertToRestrictedModeEventImpl putAppManagerRemoved(Boolean value) {
    put("am_rm", value);
    return this;
  }

  /**
   * The put methods are public on the implementation, but the class itself is package-private.
   */
  public RevertToRestrictedModeEventImpl putAppManagerSoftRestricted(Boolean value) {
    put("am_srm", value);
    return this;
  }

  public RevertToRestrictedModeEventImpl putDeviceModelName(String value) {
    put("device_model_name", value);
    return this;
  }

  public RevertToRestrictedModeEventImpl putDeviceBrand(String value) {
    put("device_brand", value);
    return this;
  }

  public RevertToRestrictedModeEventImpl putDeviceManufacturer(String value) {
    put("device_manufacturer", value);
    return this;
  }

  public RevertToRestrictedModeEventImpl putExtras(Map<String, String> value) {
    put("extras", value);
    return this;
  }
}
