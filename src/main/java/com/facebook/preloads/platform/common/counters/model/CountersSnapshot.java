/*
 * Wraps a sorted, immutable map from counter names to CounterValue and checks every key against
 * CounterNames when built and again on each lookup. Names come back in sorted order. A lookup of a
 * valid name with no entry yields a zero value instead of null.
 */
package com.facebook.preloads.platform.common.counters.model;

import com.facebook.preloads.platform.common.counters.names.CounterNames;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.ImmutableSortedSet;

import java.util.Iterator;

/**
 * Represents a batch read of counters and their current values. It also contains
 * the change in counter values compared to a previous read.
 */
public class CountersSnapshot {

    private final ImmutableSortedMap<String, CounterValue> counters;

    public static CountersSnapshot of(ImmutableSortedMap<String, CounterValue> map) {
        // The first key that fails the pattern throws IllegalArgumentException, so no snapshot is
        // ever built from a map holding an invalid name.
        Iterator<String> iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            CounterNames.checkName(iterator.next());
        }
        return new CountersSnapshot(map);
    }

    private CountersSnapshot(ImmutableSortedMap<String, CounterValue> counters) {
        this.counters = counters;
    }

    public ImmutableSortedSet<String> getNames() {
        return counters.keySet();
    }

    public CounterValue getCounter(String name) {
        // An invalid name throws even though an absent valid name is allowed; for example
        // getCounter("/x") on an empty snapshot returns (0, 0).
        CounterNames.checkName(name);
        CounterValue result = counters.get(name);
        return (result == null ? CounterValue.of(0, 0) : result);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CountersSnapshot that = (CountersSnapshot) o;

        return counters.equals(that.counters);

    }

    @Override
    public int hashCode() {
        return counters.hashCode();
    }

    @Override
    public String toString() {
        return "CountersSnapshot{" +
                "mMap=" + this.counters +
                '}';
    }
}
