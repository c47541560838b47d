/*
 * Value object pairing a channel group's id and display label with the channel types created
 * inside it; channel ids are built from groupId.
 */
package com.facebook.oxygen.appmanager.ui.notificationchannels;

import com.google.common.collect.ImmutableList;

public class ChannelGroup {
    public final ImmutableList<NotificationChannelType> channelTypes;
    public final String groupId;
    public final String label;

    public ChannelGroup(String groupId, String label, ImmutableList<NotificationChannelType> channelTypes) {
        this.groupId = groupId;
        this.label = label;
        this.channelTypes = channelTypes;
    }
}
