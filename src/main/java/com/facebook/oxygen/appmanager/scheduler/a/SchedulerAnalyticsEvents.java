/*
 * Defines the four scheduler analytics event types, all under the "scheduler" category, that
 * SchedulerAnalyticsLogger passes to the analytics logger for update checks, their success or
 * failure, and interval changes.
 */
package com.facebook.oxygen.appmanager.scheduler.a;

import com.facebook.analytics2.logger.EventType;

public class SchedulerAnalyticsEvents {

  public static final EventType AUTOUPDATE_FAILED = EventType.create(
      "scheduler",
      "oxygen_scheduler_autoupdate_failed"
  );

  public static final EventType AUTOUPDATE_SUCCESS = EventType.create(
      "scheduler",
      "oxygen_scheduler_autoupdate_success"
  );

  public static final EventType AUTOUPDATE = EventType.create(
      "scheduler",
      "oxygen_scheduler_autoupdate"
  );

  public static final EventType NEW_UPDATE_INTERVAL = EventType.create(
      "scheduler",
      "oxygen_scheduler_new_update_interval"
  );
}
