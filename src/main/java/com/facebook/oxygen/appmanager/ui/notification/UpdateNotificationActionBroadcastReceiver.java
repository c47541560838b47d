/*
 * Handles three notification actions for an update: the update button, the network chosen in
 * NetworkSelectionActivity, and mobile-data consent. Each intent carries an update id, a package
 * name and a metered-download flag. The button either opens network selection, when the network is
 * metered and metered use is not yet allowed, or approves the update and starts foreground
 * tracking. The network-selected action always approves and tracks, and consent only changes the
 * network restrictions. The notification is cancelled after every action. prepare has to run
 * before handleIntent, because it sets the providers that handleIntent uses.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.analytics2.logger.EventType;
import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.activity.ActivityNavigator;
import com.facebook.oxygen.common.broadcast.StaticBroadcastReceiver;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.collect.ImmutableSet;

public class UpdateNotificationActionBroadcastReceiver extends StaticBroadcastReceiver {

    /**
     * These lazy providers are bound at construction from the global registry, unlike the
     * context-bound providers set in prepare.
     */
    private final Provider<UpdateServiceClient> updateManagerProvider
            = InjectorRegistry.getLazy(BindingIds.BindingKeys.updateManager);
    private final Provider<PreloadedAppManager> preloadedAppsProvider
            = InjectorRegistry.getLazy(BindingIds.BindingKeys.preloadedAppManager);

    private Provider<Context> contextProvider;
    private Provider<ConnectivityManager> connectivityManagerProvider;
    private Provider<NotificationManager> notificationManagerProvider;
    private Provider<InstallNotificationManager> notificationHelperProvider;
    private Provider<ActivityNavigator> activityLauncherProvider;
    private Provider<AnalyticsLogger> analyticsProvider;
    private Provider<ErrorLogger> errorReporterProvider;

    @Override
    protected void prepare(Context context) {
        contextProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT_PROVIDER_ID, context);
        connectivityManagerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONNECTIVITY_MANAGER, context);
        notificationManagerProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.NOTIFICATION_MANAGER, context);
        notificationHelperProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.installNotificationManager, context);
        activityLauncherProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.activityNavigator, context);
        analyticsProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ANALYTICS_LOGGER_ID, context);
        errorReporterProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, context);
    }

    @Override
    protected ImmutableSet<String> declareActions(ActionsBuilder builder) {
        return builder
                .addAction("com.facebook.appmanager.NOTIFICATION_BUTTON_UPDATE")
                .addAction("com.facebook.appmanager.NOTIFICATION_NETWORK_SELECTED_ACTION")
                .addAction("com.facebook.appmanager.NOTIFICATION_MOBILE_CONSENT_ACTION")
                .build();
    }

    @Override
    protected void handleIntent(final Intent intent) {
        // Missing extras fall back to -1 for the id and to false for the metered permission.
        final long updateId = intent.getLongExtra("update_id", -1);
        final String packageName =
                intent.getStringExtra("package_name");
        final boolean wasToggledOn = intent.getBooleanExtra(
                "download_allow_metered",
                false);
        final String action = intent.getAction();

        // Any action other than the button and network-selected actions is handled as mobile
        // consent.
        if (action.equals("com.facebook.appmanager.NOTIFICATION_BUTTON_UPDATE")) {
            handleButtonUpdate(updateId, packageName, wasToggledOn);
        } else if (action.equals("com.facebook.appmanager.NOTIFICATION_NETWORK_SELECTED_ACTION")) {
            handleNetworkSelected(updateId, packageName, wasToggledOn);
        } else {
            handleMobileConsent(updateId, packageName, wasToggledOn);
        }

        // The notification is cancelled after every branch, including when network selection is
        // only being launched, so it disappears while the choice is still pending.
        cancelNotification(packageName);
    }


    private void handleButtonUpdate(final long updateId, final String packageName, final boolean wasToggledOn) {
        logEvent(NotificationEvents.actionClickedEvent, packageName);
        // Example: on a metered network with download_allow_metered false, the user is sent to
        // network selection, and NetworkSelectionActivity later re-broadcasts the choice as the
        // network-selected action; otherwise the update is approved and tracked at once.
        if (connectivityManagerProvider.get().isActiveNetworkMetered() && !wasToggledOn) {
            launchNetworkSelection(updateId, packageName);
        } else {
            approveUpdate(updateId, wasToggledOn);
            startUpdateTracking(updateId, packageName);
        }
    }

    private void handleNetworkSelected(final long updateId, final String packageName, final boolean wasToggledOn) {
        approveUpdate(updateId, wasToggledOn);
        startUpdateTracking(updateId, packageName);
    }

    private  void handleMobileConsent(final long updateId, final String packageName, final boolean wasToggledOn) {
        // Consent changes only the update's network restrictions; it does not approve the update
        // or start tracking.
        updateManagerProvider.get().updateNetworkRestrictions(updateId, wasToggledOn, false);
    }

    private void launchNetworkSelection(final long updateId, final String packageName) {
        final Intent intent = new Intent(contextProvider.get(), NetworkSelectionActivity.class);
        intent.putExtra("package_name", packageName);
        intent.putExtra("update_id", updateId);
        // NEW_TASK is needed to start an activity from a receiver's context, and
        // EXCLUDE_FROM_RECENTS keeps the selection screen out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activityLauncherProvider.get().startOwnActivity(contextProvider.get(), intent);
    }

    private void approveUpdate(final long updateId, final boolean wasToggledOn) {
        // The snapshot records approval, visibility and the metered-download choice, and the
        // client applies it to updateId.
        final UpdateInfo.UpdateInfoSnapshot snapshot = UpdateInfo.newBuilder()
                .setUserApproval(UpdateInfoContract.Approval.APPROVED)
                .setUserVisible(true)
                .setDownloadAllowMetered(wasToggledOn)
                .build();
        updateManagerProvider.get().approveUpdate(updateId, UpdateInfoContract.Approval.APPROVED,
                snapshot);
    }

    private void startUpdateTracking(final long updateId, final String packageName) {
        final Intent intent = new Intent(contextProvider.get(), InstallNotificationService.class);
        // The package has to be a known preloaded app, because its name and small icon resources
        // fill the tracking intent; a null result fails checkNotNull.
        final PreloadedApp app = preloadedAppsProvider.get().getPreloadedApp(packageName);
        com.google.common.base.Preconditions.checkNotNull(app);

        intent.setAction("track_update");
        intent.putExtra("update_id", updateId);
        intent.putExtra("flow_type",
                NotificationFlowType.UPDATE_FLOW);
        intent.putExtra("package_name", packageName);
        intent.putExtra("app_name",
                contextProvider.get().getString(app.nameResId));
        intent.putExtra("notif_icon", app.smallIconResId);

        InstallNotificationService.
                startForegroundServiceSafely(contextProvider.get(), intent,
                        errorReporterProvider.get());
    }

    private void cancelNotification(final String packageName) {
        // The notification is cancelled by tag and id: the tag is the package URI and the id is
        // the group id, both derived from the package name by the install notification manager.
        final String packageUri = notificationHelperProvider.get().toPackageUri(packageName);
        final int groupId = notificationHelperProvider.get().getGroupId(packageName);
        notificationManagerProvider.get().cancel(packageUri, groupId);
    }

    private void logEvent(final EventType event, final String packageName) {
        final EventBuilder logger =
                analyticsProvider.get().log(event);

        if (logger.isSampled()) {
            logger.addParam("package_name", packageName);
            // The flow parameter is the name of the UPDATE enum constant, and it is added only for
            // sampled events.
            logger.addParam("flow", UpdateInfoContract.Flow.UPDATE.name());
            logger.log();
        }
    }
}
