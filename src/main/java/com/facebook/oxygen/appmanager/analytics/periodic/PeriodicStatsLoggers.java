/*
 * Declares one shared analytics event type that pairs the periodic stats event name with the table
 * it is logged to.
 */
package com.facebook.oxygen.appmanager.analytics.periodic;

import com.facebook.analytics2.logger.EventType;

/** Loggers util class. */
class PeriodicStatsLoggers {

  public static final EventType periodicStatsLogger =
      EventType.create("periodic_stats", "oxygen_periodic_status");
}
