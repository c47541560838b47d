/*
 * Holds an immutable map of string keys to string values. The map can be built from a map, from an
 * Android Bundle whose values must all be strings, or through ExtrasBuilder. The typed getters
 * parse the stored strings on each call and fall back to the caller's default when a key is
 * absent. toBundle and toBuilder convert the pairs back for transport or editing.
 */
package com.facebook.oxygen.common.extras;

import android.os.Bundle;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Class to hold a bundle of key-value string pairs.
 */
public class Extras {

  private final ImmutableMap<String, String> map;

  protected Extras() {
    this.map = ImmutableMap.of();
  }

  public Extras(Map<String, String> map) {
    this.map = ImmutableMap.copyOf(map);
  }

  /**
   * NOTE This method will throw if any of the values in the bundle are not strings.
   */
  public Extras(Bundle bundle) {
    Map<String, String> map = Maps.newHashMap();
    if (bundle != null) {
      for (String key : bundle.keySet()) {      
        Object value = bundle.get(key);

        // A null value also fails this check, so a Bundle holding null for any key throws instead
        // of being stored.
        if (!(value instanceof String)) {
          throw new ClassCastException("Extras key-value pair does not have string value: "
                  + key + " = " + value);
        }

        map.put(key, (String)value);
      }
    }

    this.map = ImmutableMap.copyOf(map);
  }

  public static ExtrasBuilder builder() {
    return new ExtrasBuilder();
  }

  public static Extras empty() {
    return builder().build();
  }

  public ExtrasBuilder toBuilder() {
    return new ExtrasBuilder(map);
  }

  public Map<String, String> getMap() {
    return map;
  }

  public Bundle toBundle() {
    Bundle bundle = new Bundle();
    for (Map.Entry<String, String> pair : map.entrySet()) {
      bundle.putString(pair.getKey(), pair.getValue());
    }
    return bundle;
  }

  public boolean containsKey(String key) {
    return map.containsKey(key);  
  }

  public String getString(String key, String defaultValue) {
    if (!containsKey(key)) {
      return defaultValue;
    }

    return map.get(key);
  }

  public long getLong(String key, long defaultValue) {
    if (!containsKey(key)) {
      return defaultValue;
    }

    // Parsing happens on every call, and a bad value is treated like a missing key: a stored "abc"
    // with default 7 returns 7.
    try {
      return Long.parseLong(map.get(key));
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public int getInt(String key, int defaultValue) {
    if (!containsKey(key)) {
      return defaultValue;
    }

    try {
      return Integer.parseInt(map.get(key));
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    if (!containsKey(key)) {
      return defaultValue;
    }

    // Unlike getInt and getLong, a present but odd value never falls back to the default:
    // parseBoolean gives true only for "true" in any letter case, so "yes" returns false.
    return Boolean.parseBoolean(map.get(key));
  }

  @Override
  public String toString() {
    return map.toString();
  }

  @Override
  public boolean equals(Object other) {
    if (other == null) {
      return false;
    }

    if (!(other instanceof Extras)) {
      return false;
    }

    Extras otherExtras = (Extras) other;
    // Equality and hashCode come from the map alone, so two instances holding the same pairs act
    // as the same key in hash collections.
    return Objects.equal(this.map, otherExtras.map);
  }


  @Override
  public int hashCode() {
    return this.map.hashCode();
  }
}
