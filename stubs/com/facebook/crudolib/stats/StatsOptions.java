// Stand-in for the maker's crudolib library: options for parameter maps.
package com.facebook.crudolib.stats;

/** How a parameter map is kept; only the defaults exist. */
public final class StatsOptions {

  private static final StatsOptions DEFAULTS = new StatsOptions();

  private StatsOptions() {}

  public static StatsOptions defaults() {
    return DEFAULTS;
  }
}
