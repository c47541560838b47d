// Stand-in for the maker's analytics library (analytics2): a lazily loaded cached value.
package com.facebook.analytics2.logger;

import javax.annotation.Nullable;

/** A value loaded on first use and kept until it is set again or cleared. */
public abstract class CachedValueSource {

  @Nullable private String value;
  private boolean loaded;

  /** Loads the value when nothing is cached. */
  protected abstract @Nullable String loadValue();

  protected synchronized void setValue(String value) {
    this.value = value;
    loaded = true;
  }

  protected synchronized void clear() {
    value = null;
    loaded = false;
  }

  synchronized @Nullable String getValue() {
    if (!loaded) {
      value = loadValue();
      loaded = true;
    }
    return value;
  }
}
