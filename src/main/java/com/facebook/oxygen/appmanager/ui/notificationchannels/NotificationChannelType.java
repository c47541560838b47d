/*
 * Lists every notification channel kind the app manager uses. Each kind carries three things: the
 * fragment that follows the group id and a slash in a channel id, the string resource used as the
 * channel label, and the importance the channel is created with.
 */
package com.facebook.oxygen.appmanager.ui.notificationchannels;

import android.annotation.TargetApi;
import android.app.NotificationManager;

import com.facebook.ResourceIds.StringRes;

@TargetApi(26)
public enum NotificationChannelType {
    UPDATE_AVAILABLE("update_avail", StringRes.appmanager_channel_update_available_label),
    UPDATE_INSTALLED("update_installed", StringRes.appmanager_channel_update_installed_label),
    INSTALL_RETRY("install_retry", StringRes.appmanager_channel_install_retry_label),
    LEAVE_RESTRICTION("leave_restriction", StringRes.appmanager_channel_leave_restriction_label),
    DOWNLOAD_SUCCESS("download_success", StringRes.appmanager_channel_download_success_label),
    DOWNLOAD_SUCCESS_LOW("download_success_low", StringRes.appmanager_channel_download_success_low_label, NotificationManager.IMPORTANCE_LOW),
    DOWNLOAD_SUCCESS_DEFAULT("ownload_success_default", StringRes.appmanager_channel_download_success_medium_label, NotificationManager.IMPORTANCE_DEFAULT),
    DOWNLOAD_SUCCESS_HIGH("ownload_success_high", StringRes.appmanager_channel_download_success_high_label, NotificationManager.IMPORTANCE_HIGH),
    PROVISIONING_EVENT("provisioning", StringRes.appmanager_channel_provisioning_label),
    HOME_EVENT("home", StringRes.appmanager_channel_home_label),
    /**
     * REINSTALL is in no channel group, so resolving it always ends in the default channel.
     */
    REINSTALL("reinstall", com.facebook.R.string.appmanager_channel_reinstall_label),
    DEFAULT("default", StringRes.appmanager_channel_misc_label),
    GROUPING("grouping", StringRes.appmanager_channel_grouping);
    
    private final int mImportance;
    private final int mLabelId;
    private final String mTypeUid;

    /**
     * Types given no importance get IMPORTANCE_LOW; only the three graded download types pass one
     * explicitly.
     */
    private NotificationChannelType(String typeUid, int labelId) {
        this(typeUid, labelId, NotificationManager.IMPORTANCE_LOW);
    }

    private NotificationChannelType(String typeUid, int labelId, int importance) {
        this.mTypeUid = typeUid;
        this.mLabelId = labelId;
        this.mImportance = importance;
    }

    /**
     * Forms the part of the channel id after the slash, so it has to be unique among the types in
     * any one group. Changing it produces a new channel id, and createChannels does not remove the
     * old channel.
     */
    public String getTypeUid() {
        return this.mTypeUid;
    }

    public int getLabelId() {
        return this.mLabelId;
    }

    /**
     * Used only when the channel is created in createChannels.
     */
    public int getImportance() {
        return this.mImportance;
    }
}
