/*
 * Sends a flow event through a FlowEventLogger with a single "referrer" parameter attached.
 */
package com.facebook.oxygen.appmanager.ui.installtracking;

import com.facebook.analytics2.logger.EventType;
import com.facebook.oxygen.appmanager.ui.landing.analytics.FlowEventLogger;
import com.google.common.collect.ImmutableMap;

public class ReferrerLogger {

  public static void logWithReferrer(
      EventType flowEvent,
      String referrer,
      FlowEventLogger flowEventLogger) {

    // Guava's ImmutableMap builder rejects null values, so a null referrer throws
    // NullPointerException here instead of being logged.
    final ImmutableMap parameters = ImmutableMap.builder()
        .put("referrer", referrer)
        .build();

    flowEventLogger.logFlowEvent(flowEvent, parameters);
  }

}
