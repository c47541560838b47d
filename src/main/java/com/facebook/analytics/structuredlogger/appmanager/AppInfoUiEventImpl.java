/*
 * Implements the appmanager_app_info_ui_event structured event as one object that plays every step
 * of its own builder chain. The static create asks the given logger for an event with that name
 * and wraps it in BaseEvent. Each chained setter writes one fixed key through put and returns
 * this, typed as the next step interface. Callers must therefore give eventType, componentType,
 * componentName and containerName in that order before the optional fields become available, and
 * isSampled and log pass straight through to BaseEvent.
 */
package com.facebook.analytics.structuredlogger.appmanager;

import com.facebook.analytics.structuredlogger.base.BaseEvent;
import com.facebook.analytics.structuredlogger.base.Event;
import com.facebook.analytics.structuredlogger.base.StructuredLogger;

import java.util.Map;

/** Implementation of {@link AppInfoUiEvents} */
final class AppInfoUiEventImpl<T> extends BaseEvent
    implements AppInfoUiEvents,
        AppInfoUiEvents.ComponentNameStep,
        AppInfoUiEvents.ComponentTypeStep,
        AppInfoUiEvents.ContainerNameStep,
        AppInfoUiEvents.AppInfoUiEventBuilder {

  private AppInfoUiEventImpl(Event eventFromFactory) {
    super(eventFromFactory);
  }

  /**
   * Uses the one-argument createEvent, so no sampling config is passed from here; the string is
   * the event name the logger receives.
   */
  static <T> AppInfoUiEventImpl create(final StructuredLogger loggerFromFactory) {
    return new AppInfoUiEventImpl<T>(
      loggerFromFactory.createEvent("appmanager_app_info_ui_event")
    );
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
  public ComponentTypeStep eventType(String eventTypeValue) {
    // This is the first required field; returning ComponentTypeStep allows only componentType
    // next.
    return putEventType(eventTypeValue);
  }

  @Override
  public ComponentNameStep componentType(String componentTypeValue) {
    return putComponentType(componentTypeValue);
  }

  @Override
  public ContainerNameStep componentName(String componentNameValue) {
    return putComponentName(componentNameValue);
  }

  @Override
  public AppInfoUiEventBuilder containerName(String containerNameValue) {
    // This is the last required step; after it the builder interface offers the optional fields
    // and whatever EventBuilder provides.
    return putContainerName(containerNameValue);
  }

  @Override
  public AppInfoUiEventBuilder appManagerVersionCode(Long appManagerVersionCodeValue) {
    // The optional setters all return the same builder type, so they may be called in any order
    // and in any subset.
    return putAppManagerVersionCode(appManagerVersionCodeValue);
  }

  @Override
  public AppInfoUiEventBuilder appManagerVersionName(String appManagerVersionNameValue) {
    return putAppManagerVersionName(appManagerVersionNameValue);
  }

  @Override
  public AppInfoUiEventBuilder inVersionCode(Long inVersionCodeValue) {
    return putInVersionCode(inVersionCodeValue);
  }

  @Override
  public AppInfoUiEventBuilder inVersionName(String inVersionNameValue) {
    return putInVersionName(inVersionNameValue);
  }

  @Override
  public AppInfoUiEventBuilder appManagerRemoved(Boolean appManagerRemovedValue) {
    return putAppManagerRemoved(appManagerRemovedValue);
  }

  @Override
  public AppInfoUiEventBuilder deviceModelName(String deviceModelNameValue) {
    return putDeviceModelName(deviceModelNameValue);
  }

  @Override
  public AppInfoUiEventBuilder deviceBrand(String deviceBrandValue) {
    return putDeviceBrand(deviceBrandValue);
  }

  @Override
  public AppInfoUiEventBuilder deviceManufacturer(String deviceManufacturerValue) {
    return putDeviceManufacturer(deviceManufacturerValue);
  }

  @Override
  public AppInfoUiEventBuilder extras(Map<String, String> extrasValue) {
    return putExtras(extrasValue);
  }

  /**
   * Each put method writes one key and returns this; calling the same setter twice sends the key
   * to put twice.
   */
  public AppInfoUiEventImpl putEventType(String value) {
    put("event_type", value);
    return this;
  }

  public AppInfoUiEventImpl putComponentType(String value) {
    put("component_type", value);
    return this;
  }

  public AppInfoUiEventImpl putComponentName(String value) {
    put("component_name", value);
    return this;
  }

  public AppInfoUiEventImpl putContainerName(String value) {
    put("container_name", value);
    return this;
  }

  public AppInfoUiEventImpl putAppManagerVersionCode(Long value) {
    // Short keys such as am_vc are the names written to the event, not the method names.
    put("am_vc", value);
    return this;
  }

  public AppInfoUiEventImpl putAppManagerVersionName(String value) {
    put("am_vn", value);
    return this;
  }

  public AppInfoUiEventImpl putInVersionCode(Long value) {
    put("in_vc", value);
    return this;
  }

  public AppInfoUiEventImpl putInVersionName(String value) {
    put("in_vn", value);
    return this;
  }

  public AppInfoUiEventImpl putAppManagerRemoved(Boolean value) {
    put("am_rm", value);
    return this;
  }

  public AppInfoUiEventImpl putDeviceModelName(String value) {
    put("device_model_name", value);
    return this;
  }

  public AppInfoUiEventImpl putDeviceBrand(String value) {
    put("device_brand", value);
    return this;
  }

  public AppInfoUiEventImpl putDeviceManufacturer(String value) {
    put("device_manufacturer", value);
    return this;
  }

  /**
   * The whole map goes to put as one value under the single key extras.
   */
  public AppInfoUiEventImpl putExtras(Map<String, String> value) {
    put("extras", value);
    return this;
  }
}
