/*
 * Collects string pairs in its own mutable HashMap copy. The typed put methods convert their
 * values to strings and go through put, and build copies the map into a new Extras, so later edits
 * to the builder don't change instances already built.
 */
package com.facebook.oxygen.common.extras;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Helper to build {@link Extras}.
 */
public class ExtrasBuilder {

  private Map<String, String> map;

  public ExtrasBuilder() {
    this(Maps.newHashMap());
  }

  public ExtrasBuilder(Map<String, String> map) {
    this.map = Maps.newHashMap(map);
  }

  public ExtrasBuilder put(String key, String value) {
    // A null value removes the key instead of storing null, so put(key, null) clears an earlier
    // entry.
    if (value == null) {
      this.map.remove(key);
    } else {
      this.map.put(key, value);
    }
    return this;
  }

  public ExtrasBuilder putLong(String key, long value) {
    return this.put(key, Long.toString(value));
  }

  public ExtrasBuilder putInt(String key, int value) {
    return this.put(key, Integer.toString(value));
  }

  public ExtrasBuilder putBoolean(String key, boolean value) {
    return this.put(key, Boolean.toString(value));
  }

  public ExtrasBuilder putAll(Extras extras) {
    this.map.putAll(extras.getMap());
    return this;
  }

  public ExtrasBuilder remove(String key) {
    this.map.remove(key);
    return this;
  }

  public Map<String, String> getMap() {
    return this.map;
  }

  public Extras build() {
    return new Extras(map);
  }
}
