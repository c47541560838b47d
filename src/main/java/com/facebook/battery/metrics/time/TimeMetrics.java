/*
 * Holds a snapshot of two millisecond counters, uptime and real time, and supports copying one
 * snapshot into another or subtracting an earlier snapshot to get elapsed amounts; diff writes
 * into a caller-supplied object when one is given, so callers can reuse instances.
 */
package com.facebook.battery.metrics.time;

import com.facebook.battery.metrics.core.SystemMetrics;
import com.facebook.infer.annotation.Nullsafe;

/** Uptime and elapsed real time, in milliseconds. */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class TimeMetrics extends SystemMetrics<TimeMetrics> {

  public long uptimeMs;

  public long realtimeMs;

  @Override
  public TimeMetrics set(TimeMetrics source) {
    this.uptimeMs = source.uptimeMs;
    this.realtimeMs = source.realtimeMs;
    return this;
  }

  @Override
  public TimeMetrics diff(TimeMetrics other, TimeMetrics outDiff) {
    // A null outDiff gets a fresh instance, and a null other copies this unchanged, so an uptime
    // of 500 stays 500.
    if (outDiff == null) {
      outDiff = new TimeMetrics();
    }
    if (other == null) {
      outDiff.set(this);
    } else {
      // Plain subtraction: 1500 minus 1000 gives 500, and the result is negative when other is
      // later than this.
      outDiff.uptimeMs = this.uptimeMs - other.uptimeMs;
      outDiff.realtimeMs = this.realtimeMs - other.realtimeMs;
    }
    return outDiff;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    TimeMetrics that = (TimeMetrics) o;
    return uptimeMs == that.uptimeMs && realtimeMs == that.realtimeMs;
  }

  @Override
  public int hashCode() {
    // Each long is folded into an int by XORing its high and low 32 bits before the two are
    // combined.
    return ((int) (uptimeMs ^ (uptimeMs >>> 32))) * 31 + ((int) (realtimeMs ^ (realtimeMs >>> 32)));
  }

  @Override
  public String toString() {
    return "TimeMetrics{" +
        "uptimeMs=" + uptimeMs +
        ", realtimeMs=" + realtimeMs +
        '}';
  }
}
