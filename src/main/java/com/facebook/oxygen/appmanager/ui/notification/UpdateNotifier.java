/*
 * Builds and posts Android notifications about app installs and updates: install failures,
 * finished installs or updates, updates awaiting user approval, delayed retry prompts for stub
 * packages, and a summary notification for a group of packages. Update-info, approval and
 * install-result callbacks arrive through the interfaces the class implements and are routed to
 * the show methods. Depending on the method, these check a feature flag, the blocklist, user
 * preferences, per-app opt-in and the package state before building a NotificationCompat builder
 * from the channel factory. Collaborators are held as providers wired in the constructor, and
 * getInstance caches one shared instance. Retry prompts take two calls: scheduleRetryNotification
 * stores a future time with the prefs store, and showRetryNotification later posts the prompt and
 * increments a per-package counter for its type.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.facebook.R;
import com.facebook.analytics2.logger.EventType;
import com.facebook.analytics2.logger.EventBuilder;
import com.facebook.bindings.BindingIds.BindingKeys;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.analytics.AppManagerEvents.UiEvents;
import com.facebook.oxygen.appmanager.firstparty.packages.FirstPartyPackages;
import com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore;
import com.facebook.oxygen.appmanager.phoenix.core.PhoenixCallback;
import com.facebook.oxygen.appmanager.ui.notificationchannels.NotificationBuilderFactory;
import com.facebook.oxygen.appmanager.ui.notificationchannels.NotificationChannelType;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedApp;
import com.facebook.oxygen.appmanager.ui.preloadedapps.PreloadedAppManager;
import com.facebook.oxygen.appmanager.ui.util.AppIconProvider;
import com.facebook.oxygen.appmanager.ui.util.LauncherIntentProvider;
import com.facebook.oxygen.appmanager.update.approval.ApprovalListener;
import com.facebook.oxygen.appmanager.update.core.UpdateServiceClient;
import com.facebook.oxygen.appmanager.update.info.UpdateInfo;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoContract;
import com.facebook.oxygen.appmanager.update.info.UpdateInfoListener;
import com.facebook.oxygen.appmanager.update.info.UpdateModuleInfo;
import com.facebook.oxygen.common.analytics.AnalyticsLogger;
import com.facebook.oxygen.common.downloadmanager.connectivity.ConnectivityChecker;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.preloads.sdk.firstparty.settings.FirstPartySettings;
import com.facebook.oxygen.sdk.constants.SdkConstants;
import com.facebook.preloads.platform.support.gatekeeper.FeatureFlags;
import com.facebook.secure.pendingintent.SecurePendingIntent;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Creates notifications related to update.
 *
 *     <p>1) Successful update notification 2) Approval required notification
 */
public class UpdateNotifier
        implements PhoenixCallback,
        ApprovalListener,
        UpdateInfoListener {
    /**
     * Volatile so the unlocked null check in getInstance sees an instance fully built inside the
     * synchronized block; the field is written only there.
     */
    private static volatile UpdateNotifier sInstance;
    private final Provider<Context> mAppContext;
    private final Provider<PackageManager> mPackageManager;
    /**
     * Package-private, as are mNotificationGroupStore and mAnalyticsLogger, so other classes in
     * this package can reach them through an UpdateNotifier reference.
     */
    final Provider<NotificationManager> mNotificationManager;
    /**
     * Supplies NotificationKey groups, launch intents, bundled icons and summary tags for grouped
     * notifications.
     */
    private final Provider<BundledNotificationHelper> mNotificationGroupProvider;
    /**
     * Holds the package keys belonging to a NotificationKey and whether it has an ongoing
     * notification; showOculusBundledNotification reads it and showUpdateAvailableNotification
     * updates it after posting.
     */
    final Provider<ActiveNotificationsHelper> mNotificationGroupStore;
    private final Provider<AppIconProvider> mAppIconProvider;
    private final Provider<LauncherIntentProvider> mInstallIntentFactory;
    /**
     * Source of notification tags, ids and content or delete PendingIntents; every tag and id
     * passed to notify here or handed to NotificationPoster comes from it, except the bundled
     * summary's tag.
     */
    private final Provider<InstallNotificationManager> mNotificationKeyProvider;
    /**
     * Fetched with getLazy by key alone; used only to decline updates for blocked packages.
     */
    private final Provider<UpdateServiceClient> mUpdateApprovalManager;
    /**
     * Records the approval-request notice once showUpdateAvailableNotification has posted it.
     */
    final Provider<NotificationLogger> mAnalyticsLogger;

    private final Provider<ErrorLogger> mErrorReporter;

    /**
     * mPreloadedAppRegistry and mPreloadedAppLookup both come from the PRELOADED_APP_MANAGER key
     * via getLazy; the lookup field is read only by onChanged.
     */
    private final Provider<PreloadedAppManager> mPreloadedAppRegistry;

    /**
     * Stores scheduled retry prompts and answers the per-type retry-limit checks;
     * showRetryNotification increments its per-package counters.
     */
    private final Provider<NotificationPrefs> mRetryScheduler;
    private final Provider<NotificationBuilderFactory> mNotificationChannelManager;
    private final Provider<SharedPreferences> mSharedPreferences;
    private final Provider<ContentResolver> mContentResolver;
    private final Provider<ExecutorService> mExecutorService;
    /**
     * Bound to FIRST_PARTY_CHECKER_ID; isBlocked delegates every blocklist check to it.
     */
    private final Provider<FirstPartyAppStore> mBlocklist;
    private final Provider<AnalyticsLogger> mAnalyticsLoggerProvider;
    private final Provider<PreloadedAppManager> mPreloadedAppLookup;
    /**
     * Gates both showInstallFailedNotification and showUpdateSuccessNotification on the same flag
     * name.
     */
    private final Provider<FeatureFlags> mQuickExperiments;
    private final Provider<com.facebook.common.time.Clock> mClock;
    /**
     * Bound to CONNECTIVITY_CHECKER_ID; its isAvailable answer is half of the test in
     * isFirstPartyDownloadEligible.
     */
    private final Provider<ConnectivityChecker> mDownloadManager;
    /**
     * Child context created in the constructor; every getProvider lookup resolves against it.
     */
    private InjectionContext mInjectionContext;

    /**
     * Only wires providers; no notification work happens here. Three fields use getLazy with the
     * key alone instead of getProvider with the child context.
     */
    public UpdateNotifier(InjectionContext injector) {
        mInjectionContext =
                new InjectionContext(0, injector);
        mAppContext = InjectorRegistry.getProvider(BindingKeys.CONTEXT, mInjectionContext);
        mPackageManager = InjectorRegistry.getProvider(BindingKeys.PACKAGE_MANAGER, mInjectionContext);
        mNotificationManager = InjectorRegistry.getProvider(BindingKeys.NOTIFICATION_MANAGER, mInjectionContext);
        mNotificationGroupProvider =
                InjectorRegistry.getProvider(BindingKeys.BUNDLED_NOTIFICATION_HELPER_ID, mInjectionContext);
        mNotificationGroupStore =
                InjectorRegistry.getProvider(BindingKeys.ACTIVE_NOTIFICATIONS_HELPER_ID, mInjectionContext);
        mErrorReporter = InjectorRegistry.getProvider(BindingKeys.ERROR_LOGGER, mInjectionContext);
        mPreloadedAppRegistry = InjectorRegistry.getLazy(BindingKeys.PRELOADED_APP_MANAGER);
        mAppIconProvider = InjectorRegistry.getProvider(BindingKeys.APP_ICON_PROVIDER_ID, mInjectionContext);
        mInstallIntentFactory =
                InjectorRegistry.getProvider(BindingKeys.LAUNCHER_INTENT_PROVIDER_ID, mInjectionContext);
        mNotificationKeyProvider =
                InjectorRegistry.getProvider(BindingKeys.INSTALL_NOTIFICATION_MANAGER_ID, mInjectionContext);
        mUpdateApprovalManager = InjectorRegistry.getLazy(BindingKeys.UPDATE_MANAGER_ID);
        mAnalyticsLogger = InjectorRegistry.getProvider(BindingKeys.NOTIFICATION_LOGGER_ID, mInjectionContext);
        mSharedPreferences = InjectorRegistry.getProvider(BindingKeys.SHARED_PREFERENCES, mInjectionContext);
        mContentResolver = InjectorRegistry.getProvider(BindingKeys.CONTENT_RESOLVER, mInjectionContext);
        mExecutorService = InjectorRegistry.getProvider(BindingKeys.EXECUTOR_SERVICE, mInjectionContext);
        mNotificationChannelManager =
                InjectorRegistry.getProvider(BindingKeys.NOTIFICATION_BUILDER_FACTORY_ID, mInjectionContext);
        mBlocklist = InjectorRegistry.getProvider(BindingKeys.FIRST_PARTY_CHECKER_ID, mInjectionContext);
        mAnalyticsLoggerProvider = InjectorRegistry.getProvider(BindingKeys.ANALYTICS_LOGGER_ID, mInjectionContext);
        mPreloadedAppLookup = InjectorRegistry.getLazy(BindingKeys.PRELOADED_APP_MANAGER);
        mQuickExperiments = InjectorRegistry.getProvider(BindingKeys.FEATURE_FLAGS_ID, mInjectionContext);
        mClock = InjectorRegistry.getProvider(BindingKeys.CLOCK_ID, mInjectionContext);
        mRetryScheduler = InjectorRegistry.getProvider(BindingKeys.NOTIFICATION_PREFS_ID, mInjectionContext);
        mDownloadManager = InjectorRegistry.getProvider(BindingKeys.CONNECTIVITY_CHECKER_ID, mInjectionContext);
    }

    /**
     * Returns the singleton of UpdateNotifier.
     */
    public static final UpdateNotifier getInstance(InjectionContext injector, Object metric) {
        // Fast path: once an instance exists it is returned without taking the class lock.
        if (sInstance == null) {
            synchronized (UpdateNotifier.class) {
                // When obtain returns null, no instance is created and the method returns whatever
                // sInstance holds, which may still be null.
                PooledInjectionContext pooledContext = PooledInjectionContext.obtain(sInstance, injector);
                if (pooledContext != null) {
                    try {
                        // The instance is built against the caller's scoped injector rather than
                        // the injector passed in.
                        InjectionContext injectorLike = injector.getScopedInjector();
                        try {
                            // enterScope is paired with exitScope on both paths: the catch exits
                            // before rethrowing and the normal path exits after construction, so a
                            // throwing constructor never leaves the scope entered.
                            InjectorRegistry.enterScope(injectorLike);
                            sInstance = new UpdateNotifier(injectorLike);

                        } catch (Throwable e) {
                            InjectorRegistry.exitScope();
                            throw e;
                        }
                        InjectorRegistry.exitScope();
                    } finally {
                        // The pooled context is released even when construction throws.
                        pooledContext.release();
                    }
                }
            }
        }
        return sInstance;
    }

    /**
     * Needs only the feature flag, a non-blocked package and a known PreloadedApp, with no user
     * preference or per-app opt-in, because title and icons come from that PreloadedApp's
     * resources.
     */
    public void showInstallFailedNotification(String packageName) {
        if (!mQuickExperiments.get().isEnabled("appmanager_update_success_notifications")) {
            return;
        }

        // Ignore packages that are blocked from all AppManager actions
        if (isBlocked(packageName)) {
            return;
        }

        final PreloadedApp preloadedApp = mPreloadedAppRegistry.get().getPreloadedApp(packageName);
        if (preloadedApp == null) {
            mErrorReporter
                    .get()
                    .logWarning("UpdateNotifier", "No PreloadedApp for package: " + packageName);
            return;
        }
        NotificationCompat.Builder builder;
        try {
            // Used only as an installed check: when the package exists the per-package
            // UPDATE_INSTALLED channel is used, otherwise the lookup throws and the DEFAULT
            // channel is chosen.
            mPackageManager.get().getPackageInfo(packageName, 0);
            builder =
                    mNotificationChannelManager
                            .get()
                            .createBuilder(NotificationChannelType.UPDATE_INSTALLED, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            builder =
                    mNotificationChannelManager.get().createBuilder(NotificationChannelType.DEFAULT);
        }
        // Priority -1 is NotificationCompat.PRIORITY_LOW; the large icon is loaded from the
        // preloaded app's resource id rather than from the package manager, so no installed
        // package is needed for it.
        builder.setAutoCancel(true)
                .setContentTitle((CharSequence) mAppContext.get().getString(preloadedApp.nameResId))
                .setColor(Color.WHITE)
                .setContentText(mAppContext.get().getString(R.string.appmanager_notif_install_failed))
                .setPriority(-1)
                .setSmallIcon(preloadedApp.smallIconResId)
                .setLargeIcon(mAppIconProvider.get().fromResource(preloadedApp.iconResId));
        // Tag and id both derive from the package name, the same pair
        // showUpdateAvailableNotification uses; Android replaces a posted notification with the
        // same tag and id, so either notice replaces the other for that package.
        final String groupKey = mNotificationKeyProvider.get().toPackageUri(packageName);
        final int groupId = mNotificationKeyProvider.get().getGroupId(packageName);
        mNotificationManager.get().notify(groupKey, groupId, builder.build());
    }

    /**
     * Runs five gates in order: feature flag, blocklist, the user's success-notification
     * preference, the app's own opt-in, and the package being installed. A failed gate returns
     * silently, except a missing package, which is logged as an error.
     */
    public void showUpdateSuccessNotification(String packageName, boolean isUpdate) {
        // A null package name fails fast with NullPointerException before any gate runs.
        Preconditions.checkNotNull(packageName);
        if (!mQuickExperiments.get().isEnabled("appmanager_update_success_notifications")) {
            return;
        }

        // Ignore packages that are blocked from all AppManager actions
        if (isBlocked(packageName)) {
            return;
        }

        // User hasn't configured update notifications in Settings
        if (!isSuccessNotificationsEnabled()) {
            return;
        }

        // App has not opted-in for this notification type
        FirstPartySettings firstPartySettings =
                FirstPartySettings.load(mContentResolver.get(), packageName);
        // Opt-in is read per package through the content resolver, so an app that has not opted in
        // gets no notice even with the user preference on.
        if (!firstPartySettings.isUpdateInstalledNotifEnabled()) {
            return;
        }

        final PackageInfo packageInfo;
        try {
            packageInfo = mPackageManager.get().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            mErrorReporter
                    .get()
                    .logError(
                            "UpdateNotifier", "Update for missing package: " + packageName, e);
            return;
        }
        // The title is the installed app's label, unlike the failure notice, which uses the
        // preloaded app's name resource.
        final CharSequence packageLabel =
                mPackageManager.get().getApplicationLabel(packageInfo.applicationInfo);

        // The package name travels in the notification extras under "package_key".
        Bundle extras = new Bundle();
        extras.putString("package_key", packageName);

        // One SUCCESSFUL_UPDATE NotificationKey per call; its key string is reused for setGroup
        // and for both pending intents, so they all refer to the same group.
        final NotificationKey key =
                mNotificationGroupProvider
                        .get()
                        .createGroup(NotificationGroupType.SUCCESSFUL_UPDATE, packageName);
        final String groupKey = key.getKey();
        final ArrayList<String> pkgList = new ArrayList<>();
        pkgList.add(packageName);
        // The package list has a single entry here; orNull yields null when no launcher intent
        // resolves for the package.
        final PendingIntent contentIntent = mNotificationKeyProvider
                .get().createContentPendingIntent(groupKey, pkgList,
                        (Intent) mInstallIntentFactory.get()
                                .resolveLauncherIntent(packageName).orNull());
        final PendingIntent deleteIntent =
                mNotificationKeyProvider.get().createDeletePendingIntent(groupKey, pkgList);

        // isUpdate true selects the updated text and false the installed text; onChanged and
        // onResult both pass true.
        String contentText =
                mAppContext.get().getString(
                        isUpdate ? R.string.appmanager_notif_updated
                                : R.string.appmanager_notif_installed);

        final NotificationCompat.Builder builder =
                mNotificationChannelManager
                        .get()
                        .createBuilder(NotificationChannelType.UPDATE_INSTALLED, packageName);
        builder.setAutoCancel(true)
                .setColor(Color.WHITE)
                .setContentTitle(packageLabel)
                .setContentText(contentText)
                .setPriority(-1)
                .setExtras(extras)
                .setGroup(groupKey)
                .setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent);
        // The version name sub-text appears only for updates; a fresh install shows just the label
        // and the installed text.
        if (isUpdate) {
            builder.setSubText(packageInfo.versionName);
        }
        // See applyAppIcons for how the small and large icons are chosen from the installed
        // package.
        applyAppIcons(builder, packageInfo);
        final String tag = mNotificationKeyProvider.get().toPackageUri(packageName);
        final int notificationId = mNotificationKeyProvider.get().getGroupId(packageName);
        // Posting is handed to the executor, so this method may return before the notification
        // appears; NotificationPoster receives this instance with the tag, id, builder, group key
        // and NotificationKey.
        mExecutorService.get().execute(
                new NotificationPoster(this, tag, notificationId, builder, groupKey, packageName, key, packageInfo));
    }

    /**
     * Logs the scheduled-but-not-sent event for the type, but only when scheduling is true;
     * showRetryNotification passes true and scheduleRetryNotification passes false.
     */
    private void logRetryEvent(
            boolean scheduling,
            InstallNotificationType installNotificationType,
            String packageName) {
        if (!scheduling) {
            return;
        }
        // Each of the three InstallNotificationType constants maps to its own not-sent event.
        switch (installNotificationType) {
            case FailRetry:
                logUpdateEvent(UiEvents.failRetryNotifScheduledNotSent, packageName);
                break;
            case CancelRetry:
                logUpdateEvent(UiEvents.cancelRetryNotifScheduledNotSent, packageName);
                break;
            case LeaveRestriction:
                logUpdateEvent(UiEvents.leaveRestrictionNotifScheduledNotSent, packageName);
                break;
        }
    }

    /**
     * Checks, in order, that the package is a known preloaded app, is installed, has version code
     * 1 or lower, is enabled, that this app may post notifications, and that the type's retry
     * limit is not reached. Each failure logs a type-specific event and returns false; true means
     * every check passed.
     */
    private boolean shouldShowRetryNotification(
            String packageName, InstallNotificationType installNotificationType, boolean scheduling) {
        final PreloadedApp preloadedApp = mPreloadedAppRegistry.get().getPreloadedApp(packageName);
        if (preloadedApp == null) {
            mErrorReporter
                    .get()
                    .logWarning("UpdateNotifier", "No PreloadedApp for package: " + packageName);
            logRetryEvent(scheduling, installNotificationType, packageName);
            return false;
        }

        PackageInfo packageInfo = null;
        try {
            packageInfo = mPackageManager.get().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            if (installNotificationType == InstallNotificationType.FailRetry) {
                logUpdateEvent(UiEvents.failRetryNotifErrorNoStub, packageName);
            } else if (installNotificationType == InstallNotificationType.CancelRetry) {
                logUpdateEvent(UiEvents.cancelRetryNotifErrorNoStub, packageName);
            } else if (installNotificationType == InstallNotificationType.LeaveRestriction) {
                logUpdateEvent(UiEvents.leaveRestrictionNotifErrorNoStub, packageName);
            }
            logRetryEvent(scheduling, installNotificationType, packageName);
            return false;
        }
        // A version code above 1 is rejected and logged as full app installed; for example version
        // code 1 passes while version code 2 stops the prompt.
        if (packageInfo.versionCode > 1) {
            if (installNotificationType == InstallNotificationType.FailRetry) {
                logUpdateEvent(UiEvents.failRetryNotifErrorFullAppInstalled, packageName);
            } else if (installNotificationType == InstallNotificationType.CancelRetry) {
                logUpdateEvent(UiEvents.cancelRetryNotifErrorFullAppInstalled, packageName);
            } else if (installNotificationType == InstallNotificationType.LeaveRestriction) {
                logUpdateEvent(UiEvents.leaveRestrictionNotifErrorFullAppInstalled, packageName);
            }
            logRetryEvent(scheduling, installNotificationType, packageName);
            return false;
        }
        // A disabled package is rejected even when it is installed at an accepted version code.
        if (!packageInfo.applicationInfo.enabled) {
            if (installNotificationType == InstallNotificationType.FailRetry) {
                logUpdateEvent(UiEvents.failRetryNotifErrorStubDisabled, packageName);
            } else if (installNotificationType == InstallNotificationType.CancelRetry) {
                logUpdateEvent(UiEvents.cancelRetryNotifErrorStubDisabled, packageName);
            } else if (installNotificationType == InstallNotificationType.LeaveRestriction) {
                logUpdateEvent(UiEvents.leaveRestrictionNotifErrorStubDisabled, packageName);
            }
            logRetryEvent(scheduling, installNotificationType, packageName);
            return false;
        }
        // Asks whether this application, through the app context, may post notifications, not the
        // target package.
        if (!NotificationManagerCompat.from(mAppContext.get()).areNotificationsEnabled()) {
            if (installNotificationType == InstallNotificationType.FailRetry) {
                logUpdateEvent(UiEvents.failRetryNotifErrorNotificationDisabled, packageName);
            } else if (installNotificationType == InstallNotificationType.CancelRetry) {
                logUpdateEvent(
                        UiEvents.cancelRetryNotifErrorNotificationDisabled, packageName);
            } else if (installNotificationType == InstallNotificationType.LeaveRestriction) {
                logUpdateEvent(
                        UiEvents.leaveRestrictionNotifErrorNotificationDisabled, packageName);
            }
            logRetryEvent(scheduling, installNotificationType, packageName);
            return false;
        }

        // The limit checks run last and log the not-sent event directly whatever the scheduling
        // flag, whereas earlier checks log it only through logRetryEvent.
        if (installNotificationType == InstallNotificationType.FailRetry
                && mRetryScheduler.get().hasReachedFailRetryLimit(packageName)) {
            logUpdateEvent(UiEvents.failRetryNotifScheduledNotSent, packageName);
            return false;
        }

        if (installNotificationType == InstallNotificationType.CancelRetry
                && mRetryScheduler.get().hasReachedCancelRetryLimit(packageName)) {
            logUpdateEvent(UiEvents.cancelRetryNotifScheduledNotSent, packageName);
            return false;
        }
        if (installNotificationType == InstallNotificationType.LeaveRestriction
                && mRetryScheduler.get().hasReachedLeaveRestrictionLimit(packageName)) {
            logUpdateEvent(UiEvents.leaveRestrictionNotifScheduledNotSent, packageName);
            return false;
        }

        return true;
    }
    /**
     * Internal form of the three accepted qeType strings: fail_retry_notification,
     * cancel_retry_notification and leave_restriction_notification.
     */
    protected enum InstallNotificationType {
        FailRetry,
        CancelRetry,
        LeaveRestriction
    }

    /**
     * qeType must be one of the three strings mapped below; any other value, including a case
     * variant, throws IllegalArgumentException, and a null qeType throws NullPointerException
     * because equals is called on it.
     */
    public void scheduleRetryNotification(String packageName, long delayMs,
            String qeType) {
        if (!qeType.equals("fail_retry_notification")
                && !qeType.equals("cancel_retry_notification")
                && !qeType.equals("leave_restriction_notification")) {
            throw new IllegalArgumentException("UpdateNotifierUnknown QE type");
        }

        InstallNotificationType installNotificationType;
        if (qeType.equals("fail_retry_notification")) {
            installNotificationType = InstallNotificationType.FailRetry;
        } else if (qeType.equals("cancel_retry_notification")) {
            installNotificationType = InstallNotificationType.CancelRetry;
        } else if (qeType.equals("leave_restriction_notification")) {
            installNotificationType = InstallNotificationType.LeaveRestriction;
        } else {
            throw new RuntimeException("Invalid installNotificationType");
        }

        // With scheduling false, a failed early check in shouldShowRetryNotification logs only its
        // error event, not a not-sent event.
        final boolean scheduling = false;
        if (shouldShowRetryNotification(packageName, installNotificationType, scheduling)
                == false) {
            return;
        }

        // Schedule the notification to be fired after specified delayMs
        long notificationTimeMs = mClock.get().now() + delayMs;
        // Fire time is the clock's now plus the delay: now 1,000,000 ms with delayMs 3,600,000
        // gives 4,600,000. The raw qeType string, not the enum, is stored with the package.
        mRetryScheduler.get()
                .scheduleNotification(notificationTimeMs, qeType, packageName);
        // The scheduled event is logged only after the prefs store call returns without throwing.
        if (installNotificationType == InstallNotificationType.FailRetry) {
            logUpdateEvent(UiEvents.failRetryNotifScheduled, packageName);
        } else if (installNotificationType == InstallNotificationType.CancelRetry) {
            logUpdateEvent(UiEvents.cancelRetryNotifScheduled, packageName);
        } else if (installNotificationType == InstallNotificationType.LeaveRestriction) {
            logUpdateEvent(UiEvents.leaveRestrictionNotifScheduled, packageName);
        }
    }

    /**
     * Validation and the shouldShowRetryNotification checks match scheduleRetryNotification, but
     * here scheduling is true, so early check failures also log the not-sent event. The prompt
     * opens StubInstallActivity for the package, and after notify the type's counter is
     * incremented and a sent event logged.
     */
    public void showRetryNotification(
            Context context,
            String packageName,
            String title,
            String body,
            String qeType,
            NotificationChannelType notificationChannelType) {
        if (!qeType.equals("fail_retry_notification")
                && !qeType.equals("cancel_retry_notification")
                && !qeType.equals("leave_restriction_notification")) {
            throw new IllegalArgumentException("UpdateNotifierUnknown QE type");
        }

        InstallNotificationType installNotificationType;
        if (qeType.equals("fail_retry_notification")) {
            installNotificationType = InstallNotificationType.FailRetry;
        } else if (qeType.equals("cancel_retry_notification")) {
            installNotificationType = InstallNotificationType.CancelRetry;
        } else if (qeType.equals("leave_restriction_notification")) {
            installNotificationType = InstallNotificationType.LeaveRestriction;
        } else {
            throw new RuntimeException("Invalid installNotificationType");
        }

        final boolean scheduling = true;
        if (shouldShowRetryNotification(packageName, installNotificationType, scheduling)
                == false) {
            return;
        }

        NotificationCompat.Builder builder;

        // Same channel choice as the failure notice: the caller's channel when the package is
        // installed, DEFAULT otherwise.
        try {
            mPackageManager.get().getPackageInfo(packageName, 0);
            builder =
                    mNotificationChannelManager
                            .get()
                            .createBuilder(notificationChannelType, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            builder =
                    mNotificationChannelManager.get().createBuilder(NotificationChannelType.DEFAULT);
        }

        // Explicit component in the host application's package, taken from the application
        // context, so the target does not depend on which Context is passed.
        final Intent intent = new Intent();
        intent.setComponent(
                new ComponentName(
                        getAppPackageName(context),
                        "com.facebook.oxygen.appmanager.ui.landing.StubInstallActivity"));
        // The package name as a category makes intents differ per package under
        // Intent.filterEquals, which ignores extras; with request code 0 and FLAG_UPDATE_CURRENT,
        // prompts for two packages would otherwise share one PendingIntent and the later extras
        // would replace the earlier ones.
        intent.addCategory(packageName);
        intent.putExtra("package_name", packageName);
        intent.putExtra("update_flow", false);
        // update_flow is false here, while showUpdateAvailableNotification sets it true; referrer
        // carries the qeType string.
        intent.putExtra("referrer", qeType);
        // The activity starts in a fresh, cleared task, stays out of recents and is not kept in
        // history once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        final PendingIntent pendingIntent =
                SecurePendingIntent.newBuilder()
                        .setIntent(intent, context.getClassLoader())
                        .internalScope()
                        .getActivity(context, 0, PendingIntent.FLAG_UPDATE_CURRENT);

        // Priority 1 is NotificationCompat.PRIORITY_HIGH, above the -1 used by the other notices
        // here; BigTextStyle lets the full body show when expanded.
        builder.setAutoCancel(true)
                .setContentTitle((CharSequence) title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setColor(Color.WHITE)
                .setPriority(1)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body));

        final PackageInfo packageInfo;
        try {
            // A second lookup supplies PackageInfo for the icons; if the package is gone by now,
            // an error and the type's not-sent event are logged and nothing is posted.
            packageInfo = mPackageManager.get().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            mErrorReporter
                    .get()
                    .logError(
                            "UpdateNotifier", "Update for missing package: " + packageName, e);
            if (installNotificationType == InstallNotificationType.FailRetry) {
                logUpdateEvent(UiEvents.failRetryNotifScheduledNotSent, packageName);
            } else if (installNotificationType == InstallNotificationType.CancelRetry) {
                logUpdateEvent(UiEvents.cancelRetryNotifScheduledNotSent, packageName);
            } else if (installNotificationType == InstallNotificationType.LeaveRestriction) {
                logUpdateEvent(UiEvents.leaveRestrictionNotifScheduledNotSent, packageName);
            }
            return;
        }

        applyAppIcons(builder, packageInfo);

        final String pkgname = mNotificationKeyProvider.get().toPackageUri(packageName);
        // The id comes from getNotificationId rather than the per-package getGroupId used
        // elsewhere, while the tag is still the package URI.
        final int notificationId = mNotificationKeyProvider.get().getNotificationId();
        mNotificationManager.get().notify(pkgname, notificationId, builder.build());
        // Counters are incremented only after notify, so a prompt stopped by any check is never
        // counted.
        if (installNotificationType == InstallNotificationType.FailRetry) {
            mRetryScheduler.get().incrementFailRetryCount(packageName);
            logUpdateEvent(UiEvents.failRetryNotifSent, packageName);
        } else if (installNotificationType == InstallNotificationType.CancelRetry) {
            mRetryScheduler.get().incrementCancelRetryCount(packageName);
            logUpdateEvent(UiEvents.cancelRetryNotifSent, packageName);
        } else if (installNotificationType == InstallNotificationType.LeaveRestriction) {
            mRetryScheduler.get().incrementLeaveRestrictionCount(packageName);
            logUpdateEvent(UiEvents.leaveRestrictionNotifSent, packageName);
        }
    }

    /**
     * Uses the application context's package name, so the result is the same whichever Context the
     * caller passes.
     */
    private String getAppPackageName(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    /**
     * Posts the summary notification for a NotificationKey group, one InboxStyle line per member
     * app. Nothing is shown unless the group has two or more packages or an ongoing notification,
     * and the key is actionable.
     */
    void showOculusBundledNotification(NotificationKey key) {

        final Set<String> packageNames = mNotificationGroupStore.get().getPackageKeys(key);
        // Show the bundled notification if has two or more packages, or has any ongoing notification
        if (packageNames.size() < 2 && !mNotificationGroupStore.get().hasOngoingNotification(key)) {
            // For example one package with no ongoing notification returns here, one package with
            // an ongoing one continues, and three packages continue.
            return;
        }
        if (!key.isActionable()) {
            return;
        }
        // The count is the full key-set size, so with 3 package keys of which one is no longer
        // installed, the text still counts 3 while the inbox shows 2 lines.
        final String summaryText =
                mAppContext.get()
                        .getString(
                                R.string.appmanager_notif_oculus_bundled_text,
                                packageNames.size());

        final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // A missing package is logged and skipped here, but stays in groupedPackages and in the
        // launch-intent lookup below.
        for (final String packageName : packageNames) {
            try {
                final PackageInfo packageInfo = mPackageManager.get().getPackageInfo(packageName, 0);
                inboxStyle.addLine(
                        mPackageManager.get().getApplicationLabel(packageInfo.applicationInfo));
            } catch (PackageManager.NameNotFoundException e) {
                mErrorReporter
                        .get()
                        .logError(
                                "UpdateNotifier",
                                "Can't find package info for package: " + packageName,
                                e);
            }
        }
        inboxStyle.setSummaryText(summaryText);

        // The pending-intent factory is given a list here, as in showUpdateSuccessNotification.
        final ArrayList<String> groupedPackages = new ArrayList<>(packageNames);

        final PendingIntent contentPendingIntent =
                mNotificationKeyProvider.get().createContentPendingIntent(
                        key.getKey(), groupedPackages,
                        mNotificationGroupProvider.get().findLaunchIntent(packageNames));
        final PendingIntent deletePendingIntent =
                mNotificationKeyProvider.get().createDeletePendingIntent(key.getKey(),
                        groupedPackages);

        // Channel and channel tag come from the key, so each group type can post to its own
        // channel.
        final NotificationCompat.Builder builder = mNotificationChannelManager.get()
                .createBuilder(key.getChannelType(), key.getTag());

        builder.setAutoCancel(true);
        builder.setColor(Color.WHITE);
        // The title resource id comes from key.getPriority.
        builder.setContentTitle((CharSequence) mAppContext.get().getString(key.getPriority()));
        builder.setContentText(summaryText);
        builder.setPriority(-1);
        // The bundled large icon is set only when key.isAutoCancel is true, and the content intent
        // only when key.isSilent is true.
        if (key.isAutoCancel()) {
            builder.setLargeIcon(mNotificationGroupProvider.get().getBundledIcon(packageNames));
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        builder.setGroup(key.getKey());
        if (key.isSilent()) {
            builder.setContentIntent(contentPendingIntent);
        }
        builder.setDeleteIntent(deletePendingIntent);
        // Marked as the group summary for key.getKey, so Android bundles notices posted with
        // setGroup on the same key beneath it.
        builder.setGroupSummary(true);
        builder.setStyle(inboxStyle);

        // Tag and id derive from the group key string, not a package name, so posting again for
        // the same key replaces the earlier summary.
        final String pkgname = mNotificationGroupProvider.get().getPackageKey(key.getKey());
        final int bundledNotificationId = mNotificationKeyProvider.get().getGroupId(key.getKey());
        mNotificationManager.get().notify(pkgname, bundledNotificationId, builder.build());
    }

    /**
     * A blocked package never gets this notice: its update is declined at once and a warning
     * logged. Otherwise the user preference, the app's opt-in and an installed package are
     * required, in that order.
     */
    public void showUpdateAvailableNotification(String packageName, long updateId) {
        // Ignore packages that are blocked from all AppManager actions
        if (isBlocked(packageName)) {
            mUpdateApprovalManager.get()
                    .approveUpdate(updateId, UpdateInfoContract.Approval.DECLINED);
            mErrorReporter
                    .get()
                    .logWarning(
                            "BLOCKED_SELF_UPDATE_DECLINE",
                            "An update for " + packageName + " requested user approval. Auto-declined.");
            return;
        }

        // User hasn't configured update notifications in Settings
        if (!isAvailableNotificationsEnabled()) {
            return;
        }

        // App has not opted-in this notification type
        FirstPartySettings firstPartySettings =
                FirstPartySettings.load(mContentResolver.get(), packageName);
        // Requires the app's opt-in for update-available notices, read per package through the
        // content resolver.
        if (!firstPartySettings.isUpdateAvailableNotifEnabled()
                && !firstPartySettings.isUpdateAvailableNotifEnabled()) {
            return;
        }

        final PackageInfo packageInfo;
        try {
            packageInfo = mPackageManager.get().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            mErrorReporter
                    .get()
                    .logError(
                            "UpdateNotifier",
                            "Update approval request for a missing package: " + packageName,
                            e);
            return;
        }

        final Intent notificationIntent;
        // Preloaded apps open StubInstallActivity in this app's package; every other package opens
        // UpdateActivity.
        if (mPreloadedAppRegistry.get().getPreloadedApp(packageInfo.packageName) != null) {
            notificationIntent = new Intent();
            notificationIntent.setComponent(
                    new ComponentName(
                            mAppContext.get().getPackageName(),
                            "com.facebook.oxygen.appmanager.ui.landing.StubInstallActivity"));
        } else {
            notificationIntent = new Intent(mAppContext.get(), UpdateActivity.class);
        }
        // Category and data both carry the package name, making the intent distinct per package
        // under Intent.filterEquals; with request code 0 two packages would otherwise share one
        // PendingIntent. FLAG_ONE_SHOT lets it fire only once.
        notificationIntent.addCategory(packageName);
        notificationIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtra("package_name", packageName);
        notificationIntent.putExtra("update_flow", true);
        // Unlike the retry prompt, update_flow is true and update_id names the pending update.
        notificationIntent.putExtra("update_id", updateId);
        notificationIntent.setData(Uri.parse(packageName));
        final PendingIntent pendingIntent =
                SecurePendingIntent.newBuilder()
                        .setIntent(notificationIntent)
                        .getActivity(mAppContext.get(), 0 /* requestCode */, PendingIntent.FLAG_ONE_SHOT);

        final CharSequence packageLabel =
                mPackageManager.get().getApplicationLabel(packageInfo.applicationInfo);
        final NotificationCompat.Builder builder =
                mNotificationChannelManager
                        .get()
                        .createBuilder(NotificationChannelType.UPDATE_AVAILABLE, packageName);
        builder.setAutoCancel(true);
        builder.setColor(Color.WHITE);
        builder.setContentTitle(packageLabel);
        builder.setContentText(mAppContext.get().getString(R.string.appmanager_notif_blocked_update));
        builder.setContentIntent(pendingIntent);
        builder.setPriority(-1);
        applyAppIcons(builder, packageInfo);

        // On Android 7.0 (API 24) and later an update-now action is added that opens
        // NetworkSelectionActivity inside this app.
        if (isNougatOrLater()) {
            final Intent installIntent = new Intent(mAppContext.get(), NetworkSelectionActivity.class);
            installIntent.putExtra("update_id", updateId);
            installIntent.putExtra("package_name", packageName);
            installIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // setPackage pins the action intent to this app in addition to its explicit class.
            installIntent.setPackage(mAppContext.get().getPackageName());
            int packageUid;
            try {
                // The package UID is the request code, so each app's action gets its own
                // PendingIntent slot and FLAG_UPDATE_CURRENT refreshes its extras. If the UID
                // lookup fails the whole notice is abandoned, not just the action.
                packageUid = mPackageManager.get().getPackageUid(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                mErrorReporter
                        .get()
                        .logError("UpdateNotifier", "Cannot find package name: " + packageName, e);
                return;
            }
            final PendingIntent secureInstallIntent =
                    SecurePendingIntent.newBuilder()
                            .setIntent(installIntent, mAppContext.get().getClassLoader())
                            .getActivity(
                                    mAppContext.get(),
                                    packageUid,
                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(
                    0,
                    mAppContext.get().getString(R.string.appmanager_notif_action_button_update_now),
                    secureInstallIntent);
            // Logged when the action is built, before the notification is posted.
            logUpdateEvent(NotificationEvents.actionShownEvent, packageName);
        }

        final String pkgname = mNotificationKeyProvider.get().toPackageUri(packageName);
        final int notificationId = mNotificationKeyProvider.get().getGroupId(packageName);
        mNotificationManager.get().notify(pkgname, notificationId, builder.build());

        // The group store is told about this package, with null as its first argument, only after
        // posting.
        mNotificationGroupStore.get().updateGroupNotification(null, packageName);

        final Map<String, String> metadata = new HashMap<>();
        // Metadata carries the installed version code as a string, for example 1234 becomes
        // "1234".
        metadata.put("app_version", Integer.toString(packageInfo.versionCode));

        mAnalyticsLogger.get()
                .logApproval(packageName, pkgname, notificationId, metadata);
    }

    private boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Returns a boolean value indicating if the notifications for successful update are enabled.
     * Default value is true.
     */
    private boolean isSuccessNotificationsEnabled() {
        // A missing preference counts as enabled, so users who never touched the setting get
        // success notices.
        return mSharedPreferences
                .get()
                .getBoolean("/oxygen/app_manager/update_success_notifications_enabled", true);
    }

    /**
     * Returns a boolean value indicating if the notifications for available update are enabled.
     * Default value is true.
     */
    private boolean isAvailableNotificationsEnabled() {
        // Same default-on rule for the update-available notice, under its own key.
        return mSharedPreferences.get().getBoolean("/oxygen/app_manager/show_update_available", true);
    }

    /**
     * Shared by the success, retry and update-available notices; it needs the PackageInfo of an
     * installed package.
     */
    private void applyAppIcons(NotificationCompat.Builder builder, PackageInfo packageInfo) {
        // Small icon: the preloaded app's own icon if known, otherwise a generic one
        PreloadedApp preloadedApp = mPreloadedAppRegistry.get().getPreloadedApp(packageInfo.packageName);
        if (preloadedApp != null) {
            builder.setSmallIcon(preloadedApp.smallIconResId);
        } else {
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        }

        // Large icon: this app's own icon resource when the target is this app or
        // APP_MANAGER_PACKAGE; any other package's icon is loaded from the package manager as a
        // drawable.
        if (packageInfo.packageName.equals(mAppContext.get().getPackageName())
                || packageInfo.packageName.equals(SdkConstants.APP_MANAGER_PACKAGE)) {
            builder.setLargeIcon(mAppIconProvider.get().fromResource(mAppContext.get().getApplicationInfo().icon));
        } else {
            Drawable appIcon = mPackageManager.get().getApplicationIcon(packageInfo.applicationInfo);
            builder.setLargeIcon(mAppIconProvider.get().fromDrawable(appIcon));
        }
    }

    /**
     * Determines if the package is blocked from AppManager actions.
     */
    private boolean isBlocked(String packageName) {
        // Consulted by the install-failed, success and update-available paths; retry prompts and
        // the bundled summary do not check it.
        return mBlocklist.get().isBlocked(packageName);
    }

    /**
     * Only the UPDATE flow with a non-SILENT policy is handled. SUCCESS posts the updated notice;
     * DOWNLOADING starts install tracking when the package is first-party eligible and preloaded;
     * other states are ignored.
     */
    @Override
    public void onChanged(UpdateInfo updateInfo, Set<String> changedFields) {
        if (updateInfo.getFlow() != UpdateInfoContract.Flow.UPDATE
                || updateInfo.getPolicy() == UpdateInfoContract.Policy.SILENT) {
            return;
        }

        final String packageName = updateInfo.getPackageName();
        final PreloadedApp preloadedApp = mPreloadedAppLookup.get().getPreloadedApp(packageName);
        if (updateInfo.getState() == UpdateInfoContract.UpdateState.SUCCESS) {
            showUpdateSuccessNotification(packageName, true);
        } else if (updateInfo.getState() == UpdateInfoContract.UpdateState.DOWNLOADING
                && isFirstPartyDownloadEligible(packageName) && preloadedApp != null) {
            startInstallTracking(preloadedApp, updateInfo);
        }
    }

    /**
     * Starts InstallNotificationService with a track_update intent; the app name is resolved to
     * text here while both icons travel as resource ids, and flow_type marks the update flow.
     */
    private void startInstallTracking(PreloadedApp preloadedApp, UpdateInfo updateInfo) {
        final Intent intent = new Intent(mAppContext.get(), InstallNotificationService.class);
        intent.setAction("track_update");
        intent.putExtra("package_name", preloadedApp.packageName);
        intent.putExtra("app_icon", preloadedApp.iconResId);
        intent.putExtra("app_name", mAppContext.get().getString(preloadedApp.nameResId));
        intent.putExtra("notif_icon", preloadedApp.smallIconResId);
        intent.putExtra("update_id", updateInfo.getUpdateId());
        intent.putExtra("flow_type", NotificationFlowType.UPDATE_FLOW);

        InstallNotificationService.startForegroundServiceSafely(mAppContext.get(), intent, mErrorReporter.get());
    }

    /**
     * Treated as a finished update, so the success notice shows the updated text.
     */
    @Override
    public void onResult(String packageName) {
        showUpdateSuccessNotification(packageName, true);
    }

    /**
     * Only UPDATE-flow decisions produce the update-available notice; other flows return silently.
     */
    @Override
    public void onApprovalDecided(UpdateInfo updateInfo) {
        if (updateInfo.getFlow() != UpdateInfoContract.Flow.UPDATE) {
            return;
        }

        String packageName = updateInfo.getPackageName();
        showUpdateAvailableNotification(packageName, updateInfo.getUpdateId());
    }

    /**
     * Creation, deletion and module changes post nothing; these three callbacks are empty.
     */
    @Override
    public void onCreated(UpdateInfo updateInfo, CreationType creationType) {
    }

    @Override
    public void onDeleted(UpdateInfo updateInfo) {
    }

    @Override
    public void onModuleChanged(
            UpdateInfo updateInfo, UpdateModuleInfo updateModuleInfo, Set<String> set) {
    }

    /**
     * The event builder is obtained on every call but the event is sent only when sampled; each
     * sent event carries the package name and the flow name UPDATE, retry events included.
     */
    private void logUpdateEvent(EventType event, String packageName) {
        EventBuilder logger = mAnalyticsLoggerProvider.get().log(event);
        if (logger.isSampled()) {
            logger.addParam("package_name", packageName);
            logger.addParam("flow", UpdateInfoContract.Flow.UPDATE.name());
            logger.log();
        }
    }

    /** Returns whether the given first-party package is eligible to be continue in background. */
    private boolean isFirstPartyDownloadEligible(String packageName) {
        // Both must hold: the package is in the static FirstPartyPackages set and the connectivity
        // checker reports available; a package outside the set never reaches the checker.
        return FirstPartyPackages.firstPartyPackages.contains(packageName)
                && mDownloadManager.get().isAvailable();
    }
}
