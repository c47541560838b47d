// Stand-in for the maker's structured logging library: the generated restricted mode revert event.
package com.facebook.analytics.structuredlogger.events;

import com.facebook.analytics.structuredlogger.base.BaseEvent;
import com.facebook.analytics.structuredlogger.base.Event;
import com.facebook.analytics.structuredlogger.base.StructuredEvent;
import com.facebook.analytics.structuredlogger.base.StructuredLogger;

import java.util.Map;

/**
 * A step of reverting to restricted mode (threshold reached, reverted, left, full restricted mode,
 * woke up) with the detection times, the managed packages and the app versions.
 */
public class RestrictedModeRevertEvent extends BaseEvent implements StructuredEvent {

  public static final class Factory {
    private Factory() {}

    /** The config (e.g. sampling) is handed to the logger that makes the event. */
    public static <T> RestrictedModeRevertEvent create(StructuredLogger<T> logger, T config) {
      return new RestrictedModeRevertEvent(
          logger.createEvent("oxygen_restricted_mode_revert", config));
    }
  }

  RestrictedModeRevertEvent(Event event) {
    super(event);
  }

  public RestrictedModeRevertEvent eventType(String value) {
    put("event_type", value);
    return this;
  }

  public RestrictedModeRevertEvent millisSinceNoFoaDetected(Long value) {
    put("millis_since_no_foa_detected", value);
    return this;
  }

  public RestrictedModeRevertEvent managedPackages(String value) {
    put("managed_packages", value);
    return this;
  }

  public RestrictedModeRevertEvent millisSinceSoftRestrictedStart(Long value) {
    put("millis_since_soft_restricted_start", value);
    return this;
  }

  public RestrictedModeRevertEvent amVersionCode(Long value) {
    put("am_version_code", value);
    return this;
  }

  public RestrictedModeRevertEvent amVersionName(String value) {
    put("am_version_name", value);
    return this;
  }

  public RestrictedModeRevertEvent inVersionCode(Long value) {
    put("in_version_code", value);
    return this;
  }

  public RestrictedModeRevertEvent inVersionName(String value) {
    put("in_version_name", value);
    return this;
  }

  public RestrictedModeRevertEvent restrictedMode(Boolean value) {
    put("restricted_mode", value);
    return this;
  }

  public RestrictedModeRevertEvent softRestrictedMode(Boolean value) {
    put("soft_restricted_mode", value);
    return this;
  }

  public RestrictedModeRevertEvent deviceModel(String value) {
    put("device_model", value);
    return this;
  }

  public RestrictedModeRevertEvent deviceBrand(String value) {
    put("device_brand", value);
    return this;
  }

  public RestrictedModeRevertEvent deviceManufacturer(String value) {
    put("device_manufacturer", value);
    return this;
  }

  public RestrictedModeRevertEvent extras(Map<String, String> value) {
    put("extras", value);
    return this;
  }
}
