// Stand-in for the maker's structured logging library: the generated auto-revert event.
package com.facebook.analytics.structuredlogger.appmanager;

import com.facebook.analytics.structuredlogger.base.BaseEvent;
import com.facebook.analytics.structuredlogger.base.Event;
import com.facebook.analytics.structuredlogger.base.StructuredEvent;
import com.facebook.analytics.structuredlogger.base.StructuredLogger;

import java.util.Map;

/** An auto-revert step (freshness, snapshot, retry, revert) with the device and app versions. */
public class AutoRevertEventLogger extends BaseEvent implements StructuredEvent {

  public static final class Factory {
    private Factory() {}

    public static AutoRevertEventLogger create(StructuredLogger logger) {
      return new AutoRevertEventLogger(logger.createEvent("oxygen_auto_revert"));
    }
  }

  AutoRevertEventLogger(Event event) {
    super(event);
  }

  public AutoRevertEventLogger setEventType(String value) {
    put("event_type", value);
    return this;
  }

  public AutoRevertEventLogger setRevertableType(String value) {
    put("revertable_type", value);
    return this;
  }

  public AutoRevertEventLogger setCount(Long value) {
    put("count", value);
    return this;
  }

  public AutoRevertEventLogger setCountType(String value) {
    put("count_type", value);
    return this;
  }

  public AutoRevertEventLogger setAmVersionCode(Long value) {
    put("am_version_code", value);
    return this;
  }

  public AutoRevertEventLogger setAmVersionName(String value) {
    put("am_version_name", value);
    return this;
  }

  public AutoRevertEventLogger setInVersionCode(Long value) {
    put("in_version_code", value);
    return this;
  }

  public AutoRevertEventLogger setInVersionName(String value) {
    put("in_version_name", value);
    return this;
  }

  public AutoRevertEventLogger setIsRestrictedMode(Boolean value) {
    put("is_restricted_mode", value);
    return this;
  }

  public AutoRevertEventLogger setDeviceModel(String value) {
    put("device_model", value);
    return this;
  }

  public AutoRevertEventLogger setDeviceBrand(String value) {
    put("device_brand", value);
    return this;
  }

  public AutoRevertEventLogger setDeviceManufacturer(String value) {
    put("device_manufacturer", value);
    return this;
  }

  public AutoRevertEventLogger setFirstExtras(Map<String, String> value) {
    put("first_extras", value);
    return this;
  }

  public AutoRevertEventLogger setSecondExtras(Map<String, String> value) {
    put("second_extras", value);
    return this;
  }

  public AutoRevertEventLogger setThirdExtras(Map<String, String> value) {
    put("third_extras", value);
    return this;
  }
}
