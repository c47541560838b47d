// Stand-in for the maker's structured logging library: the generated stub-install event.
package com.facebook.analytics.structuredlogger.appmanager;

import com.facebook.analytics.structuredlogger.base.BaseEvent;
import com.facebook.analytics.structuredlogger.base.Event;
import com.facebook.analytics.structuredlogger.base.StructuredEvent;
import com.facebook.analytics.structuredlogger.base.StructuredLogger;

import java.util.Map;

/** A step of a stub install or update flow (event, step, source, site) with the app versions. */
public class StubInstallEvent extends BaseEvent implements StructuredEvent {

  public static final class Factory {
    private Factory() {}

    public static StubInstallEvent create(StructuredLogger logger) {
      return new StubInstallEvent(logger.createEvent("oxygen_stub_install"));
    }
  }

  StubInstallEvent(Event event) {
    super(event);
  }

  public StubInstallEvent setAmVersionName(String value) {
    put("am_version_name", value);
    return this;
  }

  public StubInstallEvent setAmVersionCode(Long value) {
    put("am_version_code", value);
    return this;
  }

  public StubInstallEvent setInVersionName(String value) {
    put("in_version_name", value);
    return this;
  }

  public StubInstallEvent setInVersionCode(Long value) {
    put("in_version_code", value);
    return this;
  }

  public StubInstallEvent setEvent(String value) {
    put("event", value);
    return this;
  }

  public StubInstallEvent setStep(String value) {
    put("step", value);
    return this;
  }

  public StubInstallEvent setSource(String value) {
    put("source", value);
    return this;
  }

  public StubInstallEvent setTargetPackage(String value) {
    put("target_package", value);
    return this;
  }

  public StubInstallEvent setSite(String value) {
    put("site", value);
    return this;
  }

  public StubInstallEvent setExtras(Map<String, String> value) {
    put("extras", value);
    return this;
  }
}
