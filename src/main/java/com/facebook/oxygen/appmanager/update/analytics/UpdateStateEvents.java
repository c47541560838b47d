/*
 * Declares the analytics event types for update states, one constant per state, all created under
 * the same update_states module so they can be queried together. Each constant is built once, at
 * class load, through EventType.create from a module name and an event name.
 */
package com.facebook.oxygen.appmanager.update.analytics;

/** Oxygen update state logging events. */
public class UpdateStateEvents {
  /**
   * Each field pairs the shared module name with a distinct oxygen_update_ event name; adding a
   * state means adding a constant here with a new name.
   */
  public static final com.facebook.analytics2.logger.EventType updateStartedEvent =
      com.facebook.analytics2.logger.EventType.create("update_states",
      "oxygen_update_started");
  public static final com.facebook.analytics2.logger.EventType queuedDownloadEvent =
      com.facebook.analytics2.logger.EventType.create("update_states",
      "oxygen_update_queued_download");
  public static final com.facebook.analytics2.logger.EventType downloadingEvent =
      com.facebook.analytics2.logger.EventType.create("update_states",
      "oxygen_update_downloading");
  public static final com.facebook.analytics2.logger.EventType postDownloadProcessingEvent =
      com.facebook.analytics2.logger.EventType.create("update_states",
      "oxygen_update_post_download_processing");
  public static final com.facebook.analytics2.logger.EventType waitingApprovalEvent =
      com.facebook.analytics2.logger.EventType.create("update_states",
      "oxygen_update_waiting_approval");
  public static final com.facebook.analytics2.logger.EventType verifyingEvent =
      com.facebook.analytics2.logger.EventType.create("update_states",
      "oxygen_update_verifying");
  public static final com.facebook.analytics2.logger.EventType queuedEvent =
      com.facebook.analytics2.logger.EventType.create("update_states",
      "oxygen_update_queued");
  public static final com.facebook.analytics2.logger.EventType installingEvent =
      com.facebook.analytics2.logger.EventType.create("update_states",
      "oxygen_update_installing");
  public static final com.facebook.analytics2.logger.EventType deletingEvent =
      com.facebook.analytics2.logger.EventType.create("update_states",
      "oxygen_update_deleting");

  /**
   * These three are grouped apart from the constants above but share the same module.
   */
  public static final com.facebook.analytics2.logger.EventType successEvent =
      com.facebook.analytics2.logger.EventType.create("update_states",
      "oxygen_update_success");
  public static final com.facebook.analytics2.logger.EventType failedEvent =
      com.facebook.analytics2.logger.EventType.create("update_states",
      "oxygen_update_failed");
  public static final com.facebook.analytics2.logger.EventType canceledEvent =
      com.facebook.analytics2.logger.EventType.create("update_states",
      "oxygen_update_canceled");
}
