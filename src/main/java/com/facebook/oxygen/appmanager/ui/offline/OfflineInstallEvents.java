package com.facebook.oxygen.appmanager.ui.offline;

import com.facebook.analytics2.logger.EventDescriptor;

public class OfflineInstallEvents {
  /**
   * Logged from OfflineInstallJobScheduler.scheduleJob and cancelInstall, and only when sampled.
   */
  public static final EventDescriptor scheduledEvent = EventDescriptor.create("offline_install", "oxygen_offline_install_scheduled");
  public static final EventDescriptor canceledEvent = EventDescriptor.create("offline_install", "oxygen_offline_install_canceled");
}
