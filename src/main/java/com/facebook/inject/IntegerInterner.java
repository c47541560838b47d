package com.facebook.inject;

import com.facebook.infer.annotation.Nullsafe;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Interns Integer instances so that equal values share a single instance.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class IntegerInterner {

  private static final ConcurrentHashMap<Integer, Integer> cache =
      new ConcurrentHashMap<Integer, Integer>(500);

  /**
   * putIfAbsent keeps the first stored instance, so concurrent callers get that one. Entries are
   * never removed.
   */
  public static Integer intern(final Integer key) {
    cache.putIfAbsent(key, key);
    return cache.get(key);
  }
}
