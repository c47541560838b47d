package com.facebook.oxygen.appmanager.ui.notification;

import com.facebook.bindings.ids.BindingIds;
import com.facebook.inject.InjectorModule;

/**
 * Injection module for the notification package.
 */
public abstract class NotificationModule extends InjectorModule {

  /** Binding ids of this module. */
  public static final class NotificationResources {

    /**
     * Each constant aliases a BindingIds value, so lookups by either name resolve the same
     * binding. Changing one here rebinds every user of this name.
     */
    public static final int titleRes = BindingIds.TITLE_RES;

    public static final int activeNotificationWorkerId = BindingIds.ACTIVE_NOTIFICATION_WORKER;

    public static final int channelNameRes = BindingIds.CHANNEL_NAME_RES;

    public static final int groupNameRes = BindingIds.GROUP_NAME_RES;

    public static final int actionRes = BindingIds.ACTION_RES;

    public static final int notificationPrefsId = BindingIds.NOTIFICATION_PREFS;

    public static final int progressRes = BindingIds.PROGRESS_RES;

    public static final int iconRes = BindingIds.ICON_RES;

    public static final int colorRes = BindingIds.COLOR_RES;

    public static final int smallIconRes = BindingIds.SMALL_ICON_RES;

    public static final int installNotificationManagerId = BindingIds.INSTALL_NOTIFICATION_MANAGER;

    public static final int updateNotifierId = BindingIds.UPDATE_NOTIFIER;
  }
}
