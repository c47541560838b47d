/*
 * Runnable that posts one prepared notification and then does the follow-up work that goes with
 * it. It shows the notification under its tag and id, refreshes the group summary for the
 * package's channel, runs the notifier's bundled-notification step for the given key, and logs an
 * update event carrying the package's version code. Every input is fixed at construction, so the
 * task can be built on one thread and run later on another.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import android.app.NotificationManager;
import android.content.pm.PackageInfo;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;

class NotificationPoster implements Runnable {
    final NotificationCompat.Builder builder;
    final String channelKey;
    final int notificationId;
    final PackageInfo packageInfo;
    final String packageName;
    final NotificationKey state;
    final String tag;
    final UpdateNotifier notifier;

    NotificationPoster(UpdateNotifier updateNotifier, String tag, int notificationId, NotificationCompat.Builder builder, String channelKey, String packageName, NotificationKey notificationKey, PackageInfo packageInfo) {
        this.notifier = updateNotifier;
        this.tag = tag;
        this.notificationId = notificationId;
        this.builder = builder;
        this.channelKey = channelKey;
        this.packageName = packageName;
        this.state = notificationKey;
        this.packageInfo = packageInfo;
    }

    @Override
    public void run() {
        NotificationManager notificationManager = this.notifier.mNotificationManager.get();
        // The tag and id pair identifies the notification, so a later post with the same pair
        // replaces this one rather than adding a second.
        notificationManager.notify(this.tag, this.notificationId, this.builder.build());
        this.notifier.mNotificationGroupStore.get().updateGroupNotification(this.channelKey, this.packageName);
        this.notifier.showOculusBundledNotification(this.state);
        HashMap hashMap = new HashMap();
        // The version code is logged as a string under app_version; for example 42 becomes "42".
        hashMap.put("app_version", Integer.toString(this.packageInfo.versionCode));
        this.notifier.mAnalyticsLogger.get().logUpdated(this.packageName, this.tag, this.notificationId, hashMap);
    }
}
