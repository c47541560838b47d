// Stand-in for the maker's common cache library: a cache that computes missing values.
package com.facebook.common.cache;

import java.util.Map;
import java.util.WeakHashMap;

/** Keeps one value per key (keys weakly held), created on first request. */
public class ComputingCache<K, V> {

  private final ValueCreator<K, V> creator;
  private final Map<K, V> values = new WeakHashMap<>();

  public ComputingCache(ValueCreator<K, V> creator) {
    this.creator = creator;
  }

  public synchronized V get(K key) {
    V value = values.get(key);
    if (value == null) {
      value = creator.createScope(key);
      values.put(key, value);
    }
    return value;
  }
}
