package com.facebook.inject;

/**
 * Debug checks of the injector, by number. None is on unless enabled; flag 1 rejects reading a
 * non-application Context while a singleton is built.
 */
public class DebugFlags {
  private static final DebugFlags instance = new DebugFlags();

  private volatile int enabled;

  public static DebugFlags getInstance() {
    return instance;
  }

  public boolean isEnabled(final byte flag) {
    return (enabled & (1 << flag)) != 0;
  }

  public void setEnabled(final byte flag, final boolean on) {
    enabled = on ? enabled | (1 << flag) : enabled & ~(1 << flag);
  }
}
