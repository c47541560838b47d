package com.facebook.oxygen.appmanager.factorysettings;

import com.facebook.reflect.platform.SystemPropertiesReflector;

/**
 * Reads Android system properties; an unset (empty) property gives the default.
 */
public class SystemPropertiesAccessor {
  public String get(String key, String defaultValue) {
    String value = SystemPropertiesReflector.getProperty(key);
    return value.isEmpty() ? defaultValue : value;
  }
}
