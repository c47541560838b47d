/*
 * Names the dependency-injection binding ids used by the notification code. Each constant copies
 * one key from BindingIds.BindingKeys, so a lookup gets the same binding whichever of the two
 * names it uses. The abstract module declares nothing else besides this holder.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionModule;

public abstract class NotificationModule extends InjectionModule {

  /** Binding ids of this module. */
  public static final class NotificationResources {

    public static final int titleRes = BindingIds.BindingKeys.TITLE_RES;

    public static final int activeNotificationWorkerId = BindingIds.BindingKeys.ACTIVE_NOTIFICATION_WORKER;

    public static final int channelNameRes = BindingIds.BindingKeys.CHANNEL_NAME_RES;

    public static final int groupNameRes = BindingIds.BindingKeys.GROUP_NAME_RES;

    public static final int actionRes = BindingIds.BindingKeys.ACTION_RES;

    /**
     * Has the same value as the NOTIFICATION_PREFS key that NotificationSchedulingTask looks up
     * directly.
     */
    public static final int notificationPrefsId = BindingIds.BindingKeys.NOTIFICATION_PREFS;

    public static final int progressRes = BindingIds.BindingKeys.PROGRESS_RES;

    public static final int iconRes = BindingIds.BindingKeys.ICON_RES;

    public static final int colorRes = BindingIds.BindingKeys.COLOR_RES;

    public static final int smallIconRes = BindingIds.BindingKeys.SMALL_ICON_RES;

    /**
     * Has the same value as the INSTALL_NOTIFICATION_MANAGER key that NotificationSchedulingTask
     * looks up directly.
     */
    public static final int installNotificationManagerId = BindingIds.BindingKeys.INSTALL_NOTIFICATION_MANAGER;

    public static final int updateNotifierId = BindingIds.BindingKeys.UPDATE_NOTIFIER;
  }
}
