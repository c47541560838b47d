/*
 * Immutable pair of a non-negative counter value and its non-negative delta, built only through
 * the validating factory; equals and hashCode use both fields, so two instances match only when
 * value and delta both match.
 */
package com.facebook.preloads.platform.common.counters.model;

import com.google.common.base.Preconditions;

/**
 * Represents the value of a counter, and the accumulated delta, compared to the previous
 * {@link CountersSnapshot}.
 */
public class CounterValue {

    private final long value;
    private final long delta;

    /**
     * Both arguments are checked before construction, so a negative value or delta, for example
     * of(3, -1), throws IllegalArgumentException.
     */
    public static CounterValue of(long value, long delta) {
        Preconditions.checkArgument(value >= 0, "Value should be non negative");
        Preconditions.checkArgument(delta >= 0, "Delta should be non negative");
        return new CounterValue(value, delta);
    }

    private CounterValue(long value, long delta) {
        this.value = value;
        this.delta = delta;
    }

    public long getDelta() {
        return delta;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CounterValue that = (CounterValue) o;

        if (value != that.value) return false;
        return delta == that.delta;

    }

    @Override
    public int hashCode() {
        // Folds each long into an int the way Long.hashCode does, then combines the two with the
        // usual multiply-by-31 step.
        int result = (int) (value ^ (value >>> 32));
        result = 31 * result + (int) (delta ^ (delta >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "(" + this.value + ", " + this.delta + ")";
    }
}
