package com.facebook.preloads.platform.common.counters;

import com.facebook.preloads.platform.common.counters.model.CountersSnapshot;
import com.google.common.collect.Multiset;

/** Counters storage interface. */
public interface CountersStore {
  /** Adds a counter or increments it by a specified amount. */
  void addCounter(String name, int amount);
  /** Increments the listed counters. */
  void incrementCounters(Multiset<String> names);
  /** Gets a snapshot of the current state of the counters. */
  CountersSnapshot getCounters();
  /** Restores counters from a given snapshot. */
  void restoreCounters(CountersSnapshot success);
  /** Increments the counter of the specified name by one. */
  void incrementCounter(String name);
}
