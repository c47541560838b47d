package com.facebook.oxygen.appmanager.scheduler.a;

import com.facebook.analytics2.logger.AnalyticsEvent;

/**
 * All four events share the "scheduler" module; the second string is the name each event is logged
 * under.
 */
public class SchedulerAnalyticsEvents {

  public static final AnalyticsEvent AUTOUPDATE_FAILED = AnalyticsEvent.create(
      "scheduler",
      "oxygen_scheduler_autoupdate_failed"
  );

  public static final AnalyticsEvent AUTOUPDATE_SUCCESS = AnalyticsEvent.create(
      "scheduler",
      "oxygen_scheduler_autoupdate_success"
  );

  public static final AnalyticsEvent AUTOUPDATE = AnalyticsEvent.create(
      "scheduler",
      "oxygen_scheduler_autoupdate"
  );

  public static final AnalyticsEvent NEW_UPDATE_INTERVAL = AnalyticsEvent.create(
      "scheduler",
      "oxygen_scheduler_new_update_interval"
  );
}
