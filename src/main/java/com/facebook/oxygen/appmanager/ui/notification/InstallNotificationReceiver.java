/*
 * Handles the open-app-manager notification action by asking the install notification manager to
 * post a notification for the package and QE named in the intent. prepare stores a provider that
 * handleIntent uses later, so prepare has to run before any intent is handled. The manager itself
 * is resolved from the provider only when an intent arrives, and only after both required extras
 * have passed validation.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import android.content.Context;
import android.content.Intent;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.google.common.collect.ImmutableSet;

/**
 * Receives Notification Intents
 */
public class InstallNotificationReceiver extends StaticBroadcastReceiver {

    private static final String TAG =
            "com.facebook.oxygen.appmanager.ui.notification.InstallNotificationReceiver";

    private Provider<InstallNotificationManager> serviceProvider;


    @Override
    protected void prepare(Context context) {
        serviceProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.installNotificationManager, context);
    }

    @Override
    protected ImmutableSet<String> declareActions(ActionsBuilder builder) {
        return builder
                .addAction("com.facebook.appmanager.NOTIFICATION_OPEN_APPMANAGER")
                .build();
    }

    @Override
    protected void handleIntent(Intent intent) {
        // hasExtra alone is not enough here: an extra that is present but holds a null value fails
        // the same check, so a bad intent throws before any notification work starts.
        if (!intent.hasExtra("notification_extra_package_name") ||
                intent.getStringExtra("notification_extra_package_name") == null) {
            throw new IllegalArgumentException(TAG + "Empty or null notification extra " +
                    "package_name ");
        }

        if (!intent.hasExtra("notification_extra_qe") ||
                intent.getStringExtra("notification_extra_qe") == null) {
            throw new IllegalArgumentException(TAG + "Empty or null notification extra qe ");
        }

        final String packageName = intent.getStringExtra(
                "notification_extra_package_name");
        final String qe = intent.getStringExtra("notification_extra_qe");

        serviceProvider.get().postNotification(packageName, qe);
    }
}
