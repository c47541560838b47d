/*
 * Holds the two analytics event types in the offline_install category that
 * OfflineInstallJobScheduler logs when a job is scheduled or canceled.
 */
package com.facebook.oxygen.appmanager.ui.offline;

import com.facebook.analytics2.logger.EventType;

public class OfflineInstallEvents {
  public static final EventType scheduledEvent = EventType.create("offline_install", "oxygen_offline_install_scheduled");
  public static final EventType canceledEvent = EventType.create("offline_install", "oxygen_offline_install_canceled");
}
