// Stand-in for the maker's structured logging library: the generated third-party gateway event.
package com.facebook.analytics.structuredlogger.events;

import com.facebook.analytics.structuredlogger.base.BaseEvent;
import com.facebook.analytics.structuredlogger.base.Event;
import com.facebook.analytics.structuredlogger.base.StructuredEvent;
import com.facebook.analytics.structuredlogger.base.StructuredLogger;

/**
 * A step of the deep-link gateway (start, redirect to Play, open the installed app, launch the
 * stub) with the link's package, referrer and UTM fields, and the app and device versions.
 */
public class ThirdPartyGatewayEvent extends BaseEvent implements StructuredEvent {

  public static final class Factory {
    private Factory() {}

    public static ThirdPartyGatewayEvent create(StructuredLogger<?> logger) {
      return new ThirdPartyGatewayEvent(logger.createEvent("oxygen_third_party_gateway"));
    }
  }

  ThirdPartyGatewayEvent(Event event) {
    super(event);
  }

  private ThirdPartyGatewayEvent set(String key, String value) {
    put(key, value);
    return this;
  }

  public ThirdPartyGatewayEvent setEvent(String value) {
    return set("event", value);
  }

  public ThirdPartyGatewayEvent setPackageName(String value) {
    return set("package_name", value);
  }

  public ThirdPartyGatewayEvent setReferrer(String value) {
    return set("referrer", value);
  }

  public ThirdPartyGatewayEvent setUtmSource(String value) {
    return set("utm_source", value);
  }

  public ThirdPartyGatewayEvent setUtmCampaign(String value) {
    return set("utm_campaign", value);
  }

  public ThirdPartyGatewayEvent setUtmContent(String value) {
    return set("utm_content", value);
  }

  public ThirdPartyGatewayEvent setUtmTerm(String value) {
    return set("utm_term", value);
  }

  public ThirdPartyGatewayEvent setUtmId(String value) {
    return set("utm_id", value);
  }

  public ThirdPartyGatewayEvent setImpressionId(String value) {
    return set("impression_id", value);
  }

  public ThirdPartyGatewayEvent setCustomData(String value) {
    return set("custom_data", value);
  }

  public ThirdPartyGatewayEvent setVersionName(String value) {
    return set("version_name", value);
  }

  public ThirdPartyGatewayEvent setVersionCode(long value) {
    put("version_code", value);
    return this;
  }

  public ThirdPartyGatewayEvent setBuildName(String value) {
    return set("build_name", value);
  }

  public ThirdPartyGatewayEvent setBuildCode(long value) {
    put("build_code", value);
    return this;
  }

  public ThirdPartyGatewayEvent setDeviceModel(String value) {
    return set("device_model", value);
  }

  public ThirdPartyGatewayEvent setDeviceBrand(String value) {
    return set("device_brand", value);
  }

  public ThirdPartyGatewayEvent setDeviceManufacturer(String value) {
    return set("device_manufacturer", value);
  }
}
