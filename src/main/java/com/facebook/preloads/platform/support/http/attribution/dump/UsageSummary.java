/*
 * Immutable result of a usage query that holds byte totals per attribution entry and the earliest
 * and latest bucket timestamps.
 */
package com.facebook.preloads.platform.support.http.attribution.dump;

import com.google.common.collect.ImmutableMap;

public class UsageSummary {
  public final ImmutableMap<AttributionEntry, Long> bytesByCategory;

  public final long startTime;

  public final long endTime;

  private UsageSummary(
      ImmutableMap<AttributionEntry, Long> bytesByCategory, long startTime, long endTime) {
    this.bytesByCategory = bytesByCategory;
    this.startTime = startTime;
    this.endTime = endTime;
  }

  /**
   * The Long arguments are unboxed into long fields, so a null timestamp throws
   * NullPointerException.
   */
  public static UsageSummary create(
      ImmutableMap<AttributionEntry, Long> bytesByCategory, Long startTime, Long endTime) {
    return new UsageSummary(bytesByCategory, startTime, endTime);
  }
}
