/*
 * Defines the analytics event types for update notifications as shared constants, all in the
 * "notif" module, so logging code reuses one instance per event. NotificationLogger sends five of
 * them: updating, progress, install result, updated and approval.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import com.facebook.analytics2.logger.EventType;

/** A holder that provides all the events from the notifications */
public class NotificationEvents {
  public static final EventType actionClickedEvent =
      EventType.create("notif", "oxygen_ui_notif_update_action_clicked");

  public static final EventType actionShownEvent =
      EventType.create("notif", "oxygen_ui_notif_update_action_shown");

  public static final EventType updatedEvent =
      EventType.create("notif", "oxygen_ui_notif_updated");

  public static final EventType approvalEvent =
      EventType.create("notif", "oxygen_ui_notif_approval");

  public static final EventType installResultEvent =
      EventType.create("notif", "oxygen_ui_notif_install_result");

  public static final EventType installResultClickedEvent =
      EventType.create("notif", "oxygen_ui_notif_install_result_clicked");

  public static final EventType progressEvent =
      EventType.create("notif", "oxygen_ui_notif_progress");

  public static final EventType updatingEvent =
      EventType.create("notif", "oxygen_ui_notif_updating");
}
