// Stand-in for the maker's battery metrics library: a snapshot of system metrics.
package com.facebook.battery.metrics.core;

import javax.annotation.Nullable;

/** A set of metric values that can be copied and subtracted. */
public abstract class SystemMetrics<T extends SystemMetrics<T>> {

  /** Copies the values of {@code source} into this and returns this. */
  public abstract T set(T source);

  /**
   * Puts {@code this - other} into {@code outDiff} (a new instance when null) and returns it.
   */
  public abstract T diff(@Nullable T other, @Nullable T outDiff);
}
