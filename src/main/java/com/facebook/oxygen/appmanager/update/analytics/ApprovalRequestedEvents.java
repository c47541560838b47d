/*
 * Defines the one event type, under module update_core, that approval blocking reasons are logged
 * as.
 */
package com.facebook.oxygen.appmanager.update.analytics;

/** Logging events for update approval tracking. */
public class ApprovalRequestedEvents {

  public static final com.facebook.analytics2.logger.EventType approvalRequestedEvent =
      com.facebook.analytics2.logger.EventType.create("update_core",
      "oxygen_approval_requested");
}
