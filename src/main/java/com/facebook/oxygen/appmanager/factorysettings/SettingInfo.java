package com.facebook.oxygen.appmanager.factorysettings;

/**
 * One factory setting: its value and where it was read from (the kind of source and its name,
 * e.g. the config file path or the system property).
 */
public class SettingInfo {
  public enum SettingType {
    ConfigFile,
    SystemProperty,
    ContentProvider,
    Custom,
  }

  public final SettingType type;
  public final String source;
  public final String value;

  public SettingInfo(SettingType type, String source, String value) {
    this.type = type;
    this.source = source;
    this.value = value;
  }
}
