package com.facebook.oxygen.appmanager.factorysettings;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Class that encapsulates a k/v store of settings and offers access to predefined values within
 * that store. Settings are collected by {@link FactorySettingsStorage}.
 */
public class FactorySettings {
  private final ImmutableMap<String, SettingInfo> settings;
  private final Optional<String> partnerId;

  /**
   * The map is copied, so later changes to values are not seen. The partner id is taken once from
   * the "partner_id" entry, which also stays in the settings map.
   */
  public FactorySettings(Map<String, SettingInfo> values) {
    settings = ImmutableMap.copyOf(values);
    if (values.containsKey("partner_id")) {
      partnerId = Optional.of(values.get("partner_id").value);
    } else {
      partnerId = Optional.absent();
    }
  }

  public Optional<String> getPartnerId() {
    return partnerId;
  }

  public ImmutableMap<String, SettingInfo> getSettings() {
    return settings;
  }
}
