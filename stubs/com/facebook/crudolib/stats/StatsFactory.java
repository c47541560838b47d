// Stand-in for the maker's crudolib library: makes parameter maps.
package com.facebook.crudolib.stats;

import com.facebook.crudolib.params.StatsBuilder;

/** Hands out new, empty parameter maps. */
public class StatsFactory {

  private static final StatsFactory INSTANCE = new StatsFactory();

  public static StatsFactory getInstance() {
    return INSTANCE;
  }

  public StatsBuilder createBuilder() {
    return new StatsBuilder();
  }
}
