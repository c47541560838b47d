// Stand-in for the maker's structured logging library: an event being filled.
package com.facebook.analytics.structuredlogger.base;

import java.util.Map;

/** A raw event: check {@link #isSampled()}, put fields, then {@link #log()}. */
public interface Event<T> {

  boolean isSampled();

  void put(String key, Long value);

  void put(String key, Boolean value);

  void put(String key, String value);

  void put(String key, Map value);

  void log();
}
