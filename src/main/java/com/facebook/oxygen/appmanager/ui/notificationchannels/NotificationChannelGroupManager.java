/*
 * Maps a notification channel type, optionally tied to a package, to an Android notification
 * channel id, and makes sure that channel and its group are registered. Five fixed groups are
 * built at construction. Per-package groups are built on demand, taking the package name as group
 * id and the app label as group label, and they share the default channel list with the vendor
 * group. Channel ids have the form groupId/typeUid. A type that does not belong to the chosen
 * group falls back to the default channel in the default group. refreshChannels lets package
 * events create or drop a package's group.
 */
package com.facebook.oxygen.appmanager.ui.notificationchannels;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.facebook.bindings.BindingIds;
import com.facebook.debug.log.DebugLogger;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.firstparty.store.FirstPartyAppStore;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;
import com.facebook.oxygen.common.packages.enumeration.PackageEnumerator;
import com.facebook.ResourceIds.StringRes;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;

@TargetApi(26)
public class NotificationChannelGroupManager {
    /**
     * Channel types given to the vendor group and to every per-package group; only these types can
     * resolve to a package-specific channel.
     */
    private static final ImmutableList<NotificationChannelType> defaultChannels = ImmutableList.of(NotificationChannelType.UPDATE_AVAILABLE, NotificationChannelType.UPDATE_INSTALLED, NotificationChannelType.INSTALL_RETRY, NotificationChannelType.LEAVE_RESTRICTION, NotificationChannelType.DOWNLOAD_SUCCESS, NotificationChannelType.DOWNLOAD_SUCCESS_LOW, NotificationChannelType.DOWNLOAD_SUCCESS_DEFAULT, NotificationChannelType.DOWNLOAD_SUCCESS_HIGH);
    private final Provider<Context> contextProvider;
    private InjectionContext injectionScope;
    private final ChannelGroup mAllAppsChannelGroup;
    private final ChannelGroup mHomeChannelGroup;
    private final ChannelGroup mVendorChannelGroup;
    private final ChannelGroup mOtherChannelGroup;
    private final ChannelGroup mProvisioningChannelGroup;
    private final Provider<FirstPartyAppStore> mSystemPackageDatabaseProvider;
    /**
     * Receives a soft error whenever resolveChannelId falls back to the default channel for a type
     * other than DEFAULT.
     */
    private final Provider<ErrorLogger> nonFatalsProvider;
    private final Provider<NotificationManager> notificationManagerProvider;
    private final Provider<PackageEnumerator> packageEnumeratorProvider;
    private final Provider<PackageManager> packageManagerProvider;

    public static final NotificationChannelGroupManager getInstance(InjectionContext injector, Object obj) {
        try {
            InjectorRegistry.enterScope(injector);
            return new NotificationChannelGroupManager(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }

    NotificationChannelGroupManager(InjectionContext injector) {
        this.contextProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.CONTEXT, this.injectionScope);
        this.notificationManagerProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.NOTIFICATION_MANAGER, this.injectionScope);
        this.nonFatalsProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.ERROR_LOGGER, this.injectionScope);
        this.packageManagerProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.PACKAGE_MANAGER, this.injectionScope);
        this.mSystemPackageDatabaseProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.firstPartyAppStore, this.injectionScope);
        this.packageEnumeratorProvider = InjectorRegistry.getLazy(BindingIds.BindingKeys.packageEnumerator, this.injectionScope);
        this.injectionScope = new InjectionContext(0, injector);
        // Group labels are read from string resources here, so the context provider is resolved
        // during construction and not lazily.
        this.mVendorChannelGroup = new ChannelGroup("oculus", this.contextProvider.get().getString(StringRes.appmanager_channel_group_oculus_label), defaultChannels);
        this.mProvisioningChannelGroup = new ChannelGroup("appmanager_provisioning", this.contextProvider.get().getString(StringRes.appmanager_channel_group_provisioning_label), ImmutableList.of(NotificationChannelType.PROVISIONING_EVENT));
        this.mAllAppsChannelGroup = new ChannelGroup("appmanager_all_apps", this.contextProvider.get().getString(StringRes.appmanager_channel_group_all_apps_label), ImmutableList.of(NotificationChannelType.GROUPING));
        this.mOtherChannelGroup = new ChannelGroup("default", this.contextProvider.get().getString(StringRes.appmanager_channel_group_other_label), ImmutableList.of(NotificationChannelType.DEFAULT));
        this.mHomeChannelGroup = new ChannelGroup("appmanager_home", this.contextProvider.get().getString(StringRes.appmanager_channel_group_home_label), ImmutableList.of(NotificationChannelType.HOME_EVENT));
    }

    /**
     * Returns the channel id to post on, first creating the group and all its channels if that id
     * is not registered. Example: UPDATE_AVAILABLE for an installed package p gives
     * p/update_avail. The same type with a null package matches no fixed group, so it is rerouted
     * to default/default.
     */
    public String resolveChannelId(NotificationChannelType notificationChannelType, String packageName) {
        DebugLogger.debug("NotificationChannelGroups", "Resolving channel id for type: %s and package name: %s", notificationChannelType, packageName);
        // With a package, the group depends only on the package and not on the type; without one,
        // it depends only on the type.
        ChannelGroup resolveGroupFor = packageName == null ? resolveGroupFor(notificationChannelType) : resolveGroup(packageName);
        // The default group is always rerouted, so its only id is default/default. Any type
        // missing from its group also lands there; REINSTALL, for example, is in no group list at
        // all.
        if (resolveGroupFor == this.mOtherChannelGroup || !resolveGroupFor.channelTypes.contains(notificationChannelType)) {
            // Only types other than DEFAULT are reported, since DEFAULT belongs in the default
            // group.
            if (notificationChannelType != NotificationChannelType.DEFAULT) {
                this.nonFatalsProvider.get().logSoftError("NotificationChannelGroups_FALLBACK_CHANNEL_TRIGGERED", "Notification channel for: [" + packageName + ", " + notificationChannelType.toString() + "] could not be resolved.");
            }
            resolveGroupFor = this.mOtherChannelGroup;
            // Both the group and the type are replaced together, so the id built below always
            // names a channel that createChannels would create.
            notificationChannelType = NotificationChannelType.DEFAULT;
        }
        String channelId = channelId(resolveGroupFor, notificationChannelType);
        // channelExists fetches and scans the app's full channel list on every resolve.
        if (channelExists(channelId)) {
            return channelId;
        }
        // The whole group is created, not just the missing channel, so sibling channels come back
        // too; Android's create calls do not fail for ids that already exist.
        createChannels(resolveGroupFor);
        return channelId;
    }

    // Creates the package's channels, or removes its channel group if it should have none.
    public void refreshChannels(String packageName) {
        if (shouldHaveChannels(packageName)) {
            createChannels(resolveGroup(packageName));
        } else {
            // Deletion matches the group id against the package name, so only per-package groups
            // are removed; fixed groups such as the vendor group have other ids and stay.
            deleteGroup(packageName);
        }
    }

    /**
     * Registers the group, then one channel for each listed type, using the type's label and
     * importance and linking it to the group by id. The order matters, because Android rejects a
     * channel that names a group it has not registered.
     */
    private void createChannels(ChannelGroup channelGroup) {
        createGroup(channelGroup);
        Iterator<NotificationChannelType> it = channelGroup.channelTypes.iterator();
        while (it.hasNext()) {
            NotificationChannelType next = it.next();
            String channelId = channelId(channelGroup, next);
            // Labels are resolved from resources on every call, so a changed string reaches
            // existing channels the next time they are created.
            String string = this.contextProvider.get().getString(next.getLabelId());
            int importance = next.getImportance();
            NotificationChannel notificationChannel = new NotificationChannel(channelId, string, importance);
            notificationChannel.setGroup(channelGroup.groupId);
            this.notificationManagerProvider.get().createNotificationChannel(notificationChannel);
            DebugLogger.verbose("NotificationChannelGroups", "Create notification channel. Channel id: %s, channel label: %s, group id: %s", channelId, string, channelGroup.groupId);
        }
    }

    /**
     * Scans the registered groups for one whose id equals the package name and deletes it, which
     * also removes its channels; if nothing matches, nothing changes.
     */
    private void deleteGroup(String packageName) {
        Iterator<NotificationChannelGroup> it = this.notificationManagerProvider.get().getNotificationChannelGroups().iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            NotificationChannelGroup next = it.next();
            if (next.getId().equals(packageName)) {
                this.notificationManagerProvider.get().deleteNotificationChannelGroup(packageName);
                DebugLogger.debug("NotificationChannelGroups", "Delete notification channel group. Group id: %s", next.getId());
                break;
            }
        }
    }

    /**
     * Exact match by id, in a linear scan over every channel the app has registered.
     */
    private boolean channelExists(String channelId) {
        for (NotificationChannel notificationChannel : this.notificationManagerProvider.get().getNotificationChannels()) {
            if (notificationChannel.getId().equals(channelId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creating a group whose id already exists updates it rather than adding a duplicate, so this
     * can run on every createChannels call.
     */
    private NotificationChannelGroup createGroup(ChannelGroup channelGroup) {
        NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(channelGroup.groupId, channelGroup.label);
        this.notificationManagerProvider.get().createNotificationChannelGroup(notificationChannelGroup);
        DebugLogger.debug("NotificationChannelGroups", "Create notification channel group. Group label: %s, group id: %s", channelGroup.label, channelGroup.groupId);
        return notificationChannelGroup;
    }

    /**
     * True when the first-party store recognises the package, or when the package enumerator
     * returns a non-null version code for it.
     */
    private boolean shouldHaveChannels(String packageName) {
        return this.mSystemPackageDatabaseProvider.get().isFirstPartyPackage(packageName) || this.packageEnumeratorProvider.get().getVersionCode(packageName) != null;
    }

    private ChannelGroup resolveGroup(String packageName) {
        // Packages under the vendor prefix all share one fixed group and never get a group of
        // their own.
        if (packageName.startsWith("com.oculus")) {
            return this.mVendorChannelGroup;
        }
        try {
            // Flag 0 requests no extra metadata; an unknown package throws NameNotFoundException,
            // which is caught below.
            ApplicationInfo applicationInfo = this.packageManagerProvider.get().getApplicationInfo(packageName, 0);
            if (applicationInfo == null) {
                return this.mOtherChannelGroup;
            }
            // A new ChannelGroup is built on each call. Because its id is always the package name,
            // Android sees the same group every time.
            return new ChannelGroup(packageName, this.packageManagerProvider.get().getApplicationLabel(applicationInfo).toString(), defaultChannels);
        } catch (PackageManager.NameNotFoundException unused) {
            // Unknown packages fall into the default group, which resolveChannelId then maps to
            // default/default.
            return this.mOtherChannelGroup;
        }
    }

    /**
     * Checks the provisioning, home and all-apps groups in that order. Each holds a single type,
     * so at most one can match; any other type goes to the default group.
     */
    private ChannelGroup resolveGroupFor(NotificationChannelType notificationChannelType) {
        if (this.mProvisioningChannelGroup.channelTypes.contains(notificationChannelType)) {
            return this.mProvisioningChannelGroup;
        } else if (this.mHomeChannelGroup.channelTypes.contains(notificationChannelType)) {
            return this.mHomeChannelGroup;
        } else {
            if (this.mAllAppsChannelGroup.channelTypes.contains(notificationChannelType)) {
                return this.mAllAppsChannelGroup;
            }
            return this.mOtherChannelGroup;
        }
    }

    /**
     * Example: group appmanager_home with HOME_EVENT gives appmanager_home/home.
     */
    private static String channelId(ChannelGroup channelGroup, NotificationChannelType notificationChannelType) {
        return channelGroup.groupId + "/" + notificationChannelType.getTypeUid();
    }
}
