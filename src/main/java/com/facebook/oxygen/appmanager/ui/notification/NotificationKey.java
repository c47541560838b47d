/*
 * An immutable value describing one notification: its group, tag, channel, priority and the
 * auto-cancel, silent and actionable switches. The constructor throws NullPointerException for a
 * null group or channel but accepts a null tag.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import com.facebook.oxygen.appmanager.ui.notificationchannels.NotificationChannelType;
import com.google.common.base.Preconditions;

/** Basic identifying information for a notification */
public class NotificationKey {
  public NotificationKey(
      NotificationGroupType group,
      String notificationTag,
      NotificationChannelType notificationChannelType,
      int priority,
      boolean isAutoCancel,
      boolean isSilent,
      boolean isActionable) {
    mGroup = Preconditions.checkNotNull(group, "notificationGroupType is null");
    mTag = notificationTag;
    mNotificationChannelType =
        Preconditions.checkNotNull(notificationChannelType, "notificationChannelType is null");
    mPriority = priority;
    mIsAutoCancel = isAutoCancel;
    mIsSilent = isSilent;
    mIsActionable = isActionable;
  }

  /** Group name and tag, joined by a colon. */
  public String getKey() {
    // Example: a group whose name is "updates" with tag "pkg" gives "updates:pkg". A null tag
    // gives "updates:null" through string concatenation.
    return mGroup.name + ":" + mTag;
  }

  public String getTag() {
    return mTag;
  }

  public NotificationChannelType getChannelType() {
    return mNotificationChannelType;
  }

  public int getPriority() {
    return mPriority;
  }

  public boolean isAutoCancel() {
    return mIsAutoCancel;
  }

  public boolean isSilent() {
    return mIsSilent;
  }

  public boolean isActionable() {
    return mIsActionable;
  }

  private final NotificationGroupType mGroup;
  private final String mTag;
  private final NotificationChannelType mNotificationChannelType;
  private final int mPriority;
  private final boolean mIsAutoCancel;
  private final boolean mIsSilent;
  private final boolean mIsActionable;
}
