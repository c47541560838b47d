/*
 * Reports which package keys are shown in a notification group and whether that group's summary is
 * visible, and records successful updates in the NotificationStore. On API 23 and later it reads
 * the system's active notifications and matches them by group key and the package_key extra. Below
 * that, getPackageKeys falls back to the store, which updateGroupNotification fills. Both system
 * lookups go through getActiveNotifications, which returns an empty array instead of failing when
 * the manager is unavailable.
 */
package com.facebook.oxygen.appmanager.ui.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.LinkedHashSet;
import java.util.Set;

/** Helper class to return list of notifications shown on SysUI */
public class ActiveNotificationsHelper {

    private final Provider<Context> contextProvider;
    private final Provider<NotificationStore> workerQueueProvider;
    private final Provider<ErrorLogger> errorReporterProvider;
    private final Provider<BundledNotificationHelper> notificationGroupProvider;
    private InjectionContext injectionContext;

    public ActiveNotificationsHelper(InjectionContext input) {
        this.contextProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.CONTEXT, this.injectionContext);
        this.workerQueueProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.notificationStoreKey);
        this.errorReporterProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, this.injectionContext);
        this.notificationGroupProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.notificationGroupKey, this.injectionContext);
        this.injectionContext = new InjectionContext(0, input);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private StatusBarNotification[] getActiveNotifications() {
        // A null manager yields an empty array, so callers simply see no notifications.
        NotificationManager notificationManager = (NotificationManager) contextProvider.get().getSystemService("notification");
        if (notificationManager == null) {
            errorReporterProvider
                    .get()
                    .logWarning(
                            "ActiveNotificationsHelper", "Can't get notification manager from context.");
            return new StatusBarNotification[0];
        }
        // A NullPointerException from the manager is caught and handled the same as having no
        // active notifications.
        try {
            return notificationManager.getActiveNotifications();
        } catch (NullPointerException ex) {
            errorReporterProvider
                    .get()
                    .logWarning("ActiveNotificationsHelper", "Can't get notification from manager, NPE caught.");
            return new StatusBarNotification[0];
        }
    }

    /**
     * Get the active set of package key for the group that notification belongs to.
     *
     * @param notificationGroup Notification group
     * @return Set of package names.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private Set<String> getActiveGroupPackageKeys(NotificationKey notificationGroup) {

        Preconditions.checkNotNull(notificationGroup, "NotificationGroup is null");

        // LinkedHashSet drops duplicate keys from several notifications of one package. It also
        // keeps keys in the order they appear in the active list.
        Set<String> activePackageKeySet = new LinkedHashSet<>();
        // Repeats the version guard of getPackageKeys, returning an empty set with a warning below
        // M.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            errorReporterProvider
                    .get()
                    .logWarning(
                            "ActiveNotificationsHelper",
                            "Active notifications list is not available for sdk version " + Build.VERSION.SDK_INT);
            return activePackageKeySet;
        }

        for (StatusBarNotification statusBarNotification : getActiveNotifications()) {
            Notification notification = statusBarNotification.getNotification();
            // Only notifications tagged with a package_key extra count; the rest of this app's
            // notifications are skipped.
            String packageKey = notification.extras.getString("package_key");
            if (packageKey == null) {
                continue;
            }

            // Objects.equal treats two nulls as equal, so a group whose key is null matches
            // notifications that have no group.
            if (Objects.equal(notificationGroup.getKey(), notification.getGroup())) {
                activePackageKeySet.add(packageKey);
            }
        }
        return activePackageKeySet;
    }

    /* Returns the set of active package key for the notification group */
    public Set<String> getPackageKeys(NotificationKey notificationGroup) {
        // The two sources differ: on M and later the result reflects what the system currently
        // shows, while below M it is whatever the store holds for notificationGroup.getKey().
        Set<String> groupPackageKeys;
        // Use API call to retrieve active notifications if android version is 6.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            groupPackageKeys = getActiveGroupPackageKeys(notificationGroup);
        } else {
            // Get list of active notifications from the notification store
            groupPackageKeys = workerQueueProvider.get().getNotifications(notificationGroup.getKey());
        }
        return groupPackageKeys;
    }

    /**
     * Checks if a group summary notification with the specified group key is visible on the device.
     * Always returns false on M and earlier versions.
     */
    public boolean hasOngoingNotification(NotificationKey group) {
        Preconditions.checkNotNull(group, "Notification group is null");
        // The check is <= M, so API 23 also returns false even though getActiveNotifications
        // exists there; only N and later scan for a summary.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            return false;
        }

        for (StatusBarNotification statusBarNotification : getActiveNotifications()) {
            Notification notification = statusBarNotification.getNotification();
            // A match needs both the same group key and FLAG_GROUP_SUMMARY set; the group's child
            // notifications alone never make this true.
            if (Objects.equal(group.getKey(), notification.getGroup())
                    && (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                return true;
            }
        }
        return false;
    }

    /** Updates the notification group in the notification store. */
    public void updateGroupNotification(String groupKey, String successfulPackageName) {
        // With no group key, a SUCCESSFUL_UPDATE group is built from the package name through
        // BundledNotificationHelper.createGroup, and its key is used instead.
        if (groupKey == null) {
            // No group key given - make a successful update group
            NotificationKey updateGroup =
                    notificationGroupProvider
                            .get()
                            .createGroup(NotificationGroupType.SUCCESSFUL_UPDATE, successfulPackageName);
            workerQueueProvider
                    .get()
                    .addNotification(updateGroup.getKey(), successfulPackageName);
        } else {
            workerQueueProvider.get().addNotification(groupKey, successfulPackageName);
        }
    }

    public static final ActiveNotificationsHelper getInstance(
            InjectionContext injector, Object avoidNullInstance) {
        try {
            InjectorRegistry.enterScope(injector);
            return new ActiveNotificationsHelper(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }
}
