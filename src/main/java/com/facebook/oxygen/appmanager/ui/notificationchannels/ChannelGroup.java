package com.facebook.oxygen.appmanager.ui.notificationchannels;

import com.google.common.collect.ImmutableList;

/**
 * A channel group's id and display label, and the channel types created inside it.
 */
public class ChannelGroup {
    public final ImmutableList<NotificationChannelType> channelTypes;
    public final String groupId;
    public final String label;

    public ChannelGroup(String str, String str2, ImmutableList<NotificationChannelType> immutableList) {
        this.groupId = str;
        this.label = str2;
        this.channelTypes = immutableList;
    }
}
