package com.facebook.inject;

import com.facebook.infer.annotation.Nullsafe;

/**
 * A value built on the first get() and kept after that; later calls return the same object.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class Lazy<T> implements Provider<T> {
  private Provider<T> source;
  private T value;

  public Lazy(final Provider<T> source) {
    this.source = source;
  }

  @Override
  public synchronized T get() {
    if (source != null) {
      value = source.get();
      // Dropped only once the value is built, so a failed build is tried again on the next get().
      source = null;
    }
    return value;
  }
}
