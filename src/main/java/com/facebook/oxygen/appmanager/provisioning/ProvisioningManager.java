/*
 * Drives initial device provisioning in two steps that a job worker triggers: syncGatekeepers and
 * fetchReleaseInfo. Every collaborator is looked up through ServiceLocator on the single injector
 * field. A successful gatekeeper sync flows straight into installInitialDistribution, which checks
 * the initial-distribution flag, forces an update of the system package when it is installed, and
 * posts a high-priority install notification. fetchReleaseInfo asks the release protocol for one
 * initial-distribution release and hands every returned release to the update service. Failures
 * post notifications whose tap broadcasts to DeviceOwnerProvisioningCompleteReceiver, carrying the
 * same action string that ProvisioningWorker dispatches on for the step that failed.
 */
package com.facebook.oxygen.appmanager.provisioning;

import com.facebook.bindings.BindingIds;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;

import com.facebook.R;
import com.facebook.inject.ContextProviders;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.ServiceLocator;
import com.facebook.oxygen.appmanager.compression.CompressionModule;
import com.facebook.oxygen.appmanager.compression.CompressionRegistry;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseInfo;
import com.facebook.oxygen.appmanager.protocol.common.ReleaseQuery;
import com.facebook.oxygen.appmanager.protocol.constants.ProtocolConstants;
import com.facebook.oxygen.appmanager.protocol.release.ReleaseProtocolClient;
import com.facebook.oxygen.appmanager.ui.notificationchannels.NotificationBuilderFactory;
import com.facebook.oxygen.appmanager.ui.notificationchannels.NotificationChannelBindingIds;
import com.facebook.oxygen.appmanager.ui.notificationchannels.NotificationChannelType;
import com.facebook.oxygen.appmanager.update.UpdateModule;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.extras.Extras;
import com.facebook.oxygen.common.errorreporting.logging.ErrorReportingModule;
import com.facebook.oxygen.common.network.NetworkExceptionManager;
import com.facebook.oxygen.common.system.SystemServiceModule;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.secure.pendingintent.SecurePendingIntent;
import com.google.common.collect.ImmutableSet;

import java.util.List;

public class ProvisioningManager {
    /**
     * Sync all Gatekeepers
     */
    protected void syncGatekeepers() {
        // Both the server sync and installInitialDistribution run inside this try. An exception
        // from the install step is therefore handled here too: it is logged unless it is a network
        // exception, and it posts the gatekeeper-failure notification.
        try {
            ((FeatureFlags) ServiceLocator.getInstance(7, BindingIds.BindingKeys.FEATURE_FLAGS, injector)).syncFromServer();
            // proceed with installation if GK sync was successful
            installInitialDistribution();
        } catch (Exception ex) {
            // if this is our expected network exception then ignore, otherwise log the exception
            if (!((NetworkExceptionManager) ServiceLocator.getInstance(3, com.facebook.bindings.BindingIds.BindingKeys.NETWORK_EXCEPTION_MANAGER, injector))
                    .isNetworkException(ex)) {
                ((ErrorLogger) ServiceLocator.getInstance(6, BindingIds.BindingKeys.ERROR_LOGGER, injector))
                        .logError("ProvisioningManager__GK_SYNC_FAILED", ex);
            }
            // show failure notification
            showGkFetchNotification();
        }
    }

    /**
     * Fetch latest available app release information and initiate installation.
     */
    protected void fetchReleaseInfo() {
        // build the release info query
        ReleaseQuery query = ((ReleaseQuery.Builder) ReleaseQuery.newBuilder()
                .setFlow(ProtocolConstants.ReleaseQueryFlow.INITIAL_DISTRIBUTION_INSTALL)
                .setCompressions(((CompressionRegistry) ServiceLocator.getInstance(1,
                        BindingIds.BindingKeys.COMPRESSION_REGISTRY, injector)).getSupportedAlgorithms())
                ).setLimit(1)
                .build();
        // Declared before the try so it is usable afterwards; the compiler treats it as definitely
        // assigned because the catch block always returns.
        List<ReleaseInfo> releases;
        try {
            // The query asks for at most one release (setLimit(1)) for the initial-distribution
            // install flow and lists the compression algorithms the local registry supports.
            // Throwable is caught, so errors as well as exceptions end in the failure notification
            // and an early return.
            releases = ((ReleaseProtocolClient) ServiceLocator.getInstance(9,
                    BindingIds.BindingKeys.RELEASE_PROTOCOL_CLIENT, injector)).fetchReleases(query);
        } catch (Throwable ex) {
            // if this is our expected network exception then ignore, otherwise log the exception
            if (!((NetworkExceptionManager) ServiceLocator.getInstance(3, com.facebook.bindings.BindingIds.BindingKeys.NETWORK_EXCEPTION_MANAGER, injector))
                    .isNetworkException(ex)) {
                ((ErrorLogger) ServiceLocator.getInstance(2, BindingIds.BindingKeys.ERROR_LOGGER, injector))
                        .logError("ProvisioningManager__FETCH_RELEASE_INFO_FAILED", ex);
            }
            // show failure notification
            showFetchFailureNotification();
            // nothing more to do
            return;
        }
        // An empty list raises no exception but still counts as a failure: it is logged as a
        // warning and shows the same fetch-failure notification as a thrown error.
        if (releases.isEmpty()) {
            ((ErrorLogger) ServiceLocator.getInstance(2, BindingIds.BindingKeys.ERROR_LOGGER, injector))
                    .logWarning("ProvisioningManager__EMPTY_RELEASE_INFO", "Received empty release info list from server");
            // show failure notification
            showFetchFailureNotification();
            // nothing more to do
            return;
        }
        // Installs each release in the list with the USER_INITIATED policy; the loop itself does
        // not check the count against the limit of one.
        for (ReleaseInfo release : releases) {
            ((UpdateServiceClient) ServiceLocator.getInstance(10, BindingIds.BindingKeys.UPDATE_MANAGER2, injector))
                    .installRelease(release, UpdateInfoContract.Policy.USER_INITIATED);
        }
    }

    /**
     * Runs only after syncFromServer returned without throwing. Steps in order: check the flag,
     * update the system package if it is installed, then post the install notification under tag
     * ProvisioningManager with id 1.
     */
    private void installInitialDistribution() {
        // When the flag is off, the method returns before any update or notification, and
        // syncGatekeepers treats that as success, so nothing is shown at all.
        if (!((FeatureFlags) ServiceLocator.getInstance(7, BindingIds.BindingKeys.FEATURE_FLAGS, injector))
                .isEnabled("appmanager_initial_distribution_install")) {
            // no need to install any apps, return
            return;
        }
        // getPackageInfo serves only as an existence check: it throws NameNotFoundException when
        // com.facebook.system is absent, which skips the update but still falls through to the
        // notification below. The update uses AUTO_APPROVAL with extras forced=true and
        // user_visible=false.
        try {
            // only update the system package when it is already installed
            ((PackageManager) ServiceLocator.getInstance(8, BindingIds.BindingKeys.PACKAGE_MANAGER, injector))
                    .getPackageInfo("com.facebook.system", PackageManager.GET_META_DATA);
            // build update info
            Extras updateParams = Extras.builder().putBoolean("forced", true).putBoolean("user_visible", false).build();
            // trigger update
            ((UpdateServiceClient) ServiceLocator.getInstance(10, BindingIds.BindingKeys.UPDATE_MANAGER2, injector))
                    .updatePackage("com.facebook.system", UpdateInfoContract.Policy.AUTO_APPROVAL, updateParams);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // pending intent for DeviceOwnerProvisioningCompleteReceiver
        Intent intent = new Intent((Context) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CONTEXT, injector),
                DeviceOwnerProvisioningCompleteReceiver.class);
        // This action matches the one ProvisioningWorker maps to fetchReleaseInfo, and equals the
        // action used by showFetchFailureNotification.
        intent.setAction("com.facebook.oxygen.appmanager.PROVISIONING");
        // Request code 0 with the same component and action as the fetch-failure intent gives the
        // same PendingIntent identity, so FLAG_UPDATE_CURRENT updates the existing one instead of
        // creating a second.
        PendingIntent notificationPendingIntent = SecurePendingIntent.newBuilder().setIntent(intent)
                .getBroadcast((Context) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CONTEXT, injector), 0,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        // show notification
        NotificationCompat.Builder builder = ((NotificationBuilderFactory) ServiceLocator.getInstance(4,
                BindingIds.BindingKeys.NOTIFICATION_BUILDER_FACTORY, injector))
                .createBuilder(NotificationChannelType.PROVISIONING_EVENT);
        // Auto-cancel removes the notification on tap, and DEFAULT_ALL turns on the default sound,
        // vibration and lights. It is posted with id 1, which keeps it apart from the two failure
        // notifications; those both use id 0 and replace each other.
        builder.setSmallIcon(R.drawable.download)
                .setContentTitle(((Context) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CONTEXT, injector))
                        .getString(R.string.initial_distribution_install_notification_title))
                .setContentText(((Context) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CONTEXT, injector))
                        .getString(R.string.initial_distribution_install_notification_text))
                .setAutoCancel(true).setContentIntent(notificationPendingIntent).setPriority(NotificationCompat.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        ((NotificationManager) ServiceLocator.getInstance(5, BindingIds.BindingKeys.NOTIFICATION_MANAGER, injector))
                .notify("ProvisioningManager", 1, builder.build());
    }

    /**
     * Notify user when Gatekeeper fetch failed.
     */
    private void showGkFetchNotification() {
        // pending intent for DeviceOwnerProvisioningCompleteReceiver
        Intent intent = new Intent((Context) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CONTEXT, injector),
                DeviceOwnerProvisioningCompleteReceiver.class);
        // This action differs from the install and fetch-failure intents, so this PendingIntent
        // stays distinct from theirs despite the shared request code 0. The string equals the one
        // ProvisioningWorker maps to syncGatekeepers.
        intent.setAction("com.facebook.oxygen.deviceowner.INITIAL_DISTRIBUTION_GK_FETCH");
        PendingIntent notificationPendingIntent = SecurePendingIntent.newBuilder().setIntent(intent)
                .getBroadcast((Context) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CONTEXT, injector), 0,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        // show notification
        NotificationCompat.Builder builder = ((NotificationBuilderFactory) ServiceLocator.getInstance(4,
                BindingIds.BindingKeys.NOTIFICATION_BUILDER_FACTORY, injector))
                .createBuilder(NotificationChannelType.PROVISIONING_EVENT);
        builder.setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(((Context) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CONTEXT, injector))
                        .getString(R.string.initial_distribution_gk_fetch_notification_title))
                .setContentText(((Context) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CONTEXT, injector))
                        .getString(R.string.initial_distribution_gk_fetch_notification_text))
                .setAutoCancel(true).setContentIntent(notificationPendingIntent).setPriority(NotificationCompat.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        // Posted with tag ProvisioningManager and id 0, the same pair as
        // showFetchFailureNotification, so whichever failure is reported last replaces the other;
        // the install notification with id 1 is left in place.
        Notification notification = builder.build();
        ((NotificationManager) ServiceLocator.getInstance(5, BindingIds.BindingKeys.NOTIFICATION_MANAGER, injector))
                .notify("ProvisioningManager", 0, notification);
    }

    /**
     * Notify user when release info fetch failed.
     */
    private void showFetchFailureNotification() {
        // pending intent for DeviceOwnerProvisioningCompleteReceiver
        Intent intent = new Intent((Context) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CONTEXT, injector),
                DeviceOwnerProvisioningCompleteReceiver.class);
        // Same action as the intent in installInitialDistribution, which ProvisioningWorker routes
        // to fetchReleaseInfo.
        intent.setAction("com.facebook.oxygen.appmanager.PROVISIONING");
        PendingIntent notificationPendingIntent = SecurePendingIntent.newBuilder().setIntent(intent)
                .getBroadcast((Context) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CONTEXT, injector), 0,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        // show notification
        NotificationCompat.Builder builder = ((NotificationBuilderFactory) ServiceLocator.getInstance(4,
                BindingIds.BindingKeys.NOTIFICATION_BUILDER_FACTORY, injector))
                .createBuilder(NotificationChannelType.PROVISIONING_EVENT);
        // One string resource feeds both the collapsed content text and the BigTextStyle body, so
        // changing only one of the two resource ids makes them diverge.
        builder.setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(((Context) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CONTEXT, injector))
                        .getString(R.string.fetch_release_info_failure_notification_title))
                .setContentText(((Context) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CONTEXT, injector))
                        .getString(R.string.fetch_release_info_failure_notification_text))
                // expanded style showing the full text
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(((Context) ServiceLocator.getInstance(0, BindingIds.BindingKeys.CONTEXT, injector))
                                .getString(R.string.fetch_release_info_failure_notification_text)))
                .setAutoCancel(true).setContentIntent(notificationPendingIntent).setPriority(NotificationCompat.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        ((NotificationManager) ServiceLocator.getInstance(5, BindingIds.BindingKeys.NOTIFICATION_MANAGER, injector))
                .notify("ProvisioningManager", 0, builder.build());
    }

    /**
     * Static factory that ignores its second argument and builds a new instance on each call.
     */
    public static final ProvisioningManager create(InjectionContext parent, Object unused) {
        return new ProvisioningManager(parent);
    }

    /**
     * Wraps the parent in a child InjectionContext that every ServiceLocator lookup in this class
     * resolves against.
     */
    public ProvisioningManager(InjectionContext parent) {
        this.injector = new InjectionContext(11, parent);
    }

    /**
     * Set once in the constructor; collaborators are looked up through it on each use rather than
     * cached in fields.
     */
    private InjectionContext injector;
}
