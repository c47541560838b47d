package com.facebook.oxygen.appmanager.ui.notification;

import android.content.SharedPreferences;
import android.os.SystemClock;

import com.facebook.bindings.BindingIds;
import com.facebook.common.time.Clock;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.PooledInjectionContext;
import com.facebook.inject.Provider;
import com.google.common.collect.ImmutableSet;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This class allows us to keep track of known notification ids that we want to
 * bundle and potentially replace or remove merging them
 */
public class NotificationStore {

    private final Provider<SharedPreferences> prefsProvider;
    private final Provider<Clock> clockProvider;
    private InjectionContext injectionContext;
    private static volatile NotificationStore instance;

    /**
     * A lazily created singleton using double-checked locking on a volatile field. If no pooled
     * scope is obtained, instance stays unset and null is returned.
     */
    public static final NotificationStore getInstance(InjectionContext injectionContext2, Object obj) {
        if (instance == null) {
            synchronized (NotificationStore.class) {
                PooledInjectionContext scope = PooledInjectionContext.obtain(instance, injectionContext2);
                if (scope != null) {
                    try {
                        InjectionContext injectionContext22 = injectionContext2.getScopedInjector();
                        try {
                            // The constructor runs inside the scoped injector. The scope is exited
                            // and released even if construction throws.
                            InjectorRegistry.enterScope(injectionContext22);
                            instance = new NotificationStore(injectionContext22);
                        } finally {
                            InjectorRegistry.exitScope();
                        }
                    } finally {
                        scope.release();
                    }
                }
            }
        }
        return instance;
    }

    public NotificationStore(InjectionContext injectionContext2) {
        this.prefsProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.SHARED_PREFERENCES, this.injectionContext);
        this.clockProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.clock, this.injectionContext);
        this.injectionContext = new InjectionContext(0, injectionContext2);
    }

    /**
     * Add a notification to the store and update the time entry
     *
     * @param groupId    the group name
     * @param packageUri the unique uri representing a notification
     */
    public synchronized void addNotification(final String groupId, final String packageUri) {
        // Every public method expires a stale group before reading or writing it.
        com.google.common.base.Preconditions.checkNotNull(groupId);
        // Clear store if it's stale
        expireIfStale(groupId);

        final String key = storageKey(groupId);
        final Set<String> notifications =
            prefsProvider.get().getStringSet(key, ImmutableSet.of());

        // A new set is written because the set returned by getStringSet must not be modified.
        // Adding a uri that is already present changes nothing.
        final Set<String> updated = new LinkedHashSet<>();
        updated.addAll(notifications);
        updated.add(packageUri);

        // The set and its timestamp are written together in one synchronous commit.
        prefsProvider.get().edit().putStringSet(key, updated)
            .putLong(timeKey(groupId), clockProvider.get().now())
            .commit();
    }

    public synchronized void removeNotifications(final String groupId,
                                                 final List<String> packageUris) {
        com.google.common.base.Preconditions.checkNotNull(groupId);
        // Clear store if it's stale
        expireIfStale(groupId);

        final String key = storageKey(groupId);
        final Set<String> notifications =
            prefsProvider.get().getStringSet(key, ImmutableSet.of());

        final Set<String> updated = new LinkedHashSet<>();
        for (String uri : notifications) {
            // Uris not in the store are ignored. An empty list keeps the set and only refreshes
            // the timestamp.
            if (!packageUris.contains(uri)) {
                updated.add(uri);
            }
        }
        prefsProvider.get().edit().putStringSet(key, updated)
            .putLong(timeKey(groupId), clockProvider.get().now())
            .commit();
    }

    /**
     * Check the store for liveness and retrieve contents if freshly touched
     *
     * @param groupId the group name
     * @return package uris as a set
     */
    public synchronized Set<String> getNotifications(final String groupId) {
        com.google.common.base.Preconditions.checkNotNull(groupId);
        // Clear store if it's stale
        expireIfStale(groupId);

        final String key = storageKey(groupId);
        // Returns the stored set itself, so callers must not modify it.
        return prefsProvider.get().getStringSet(key, ImmutableSet.of());
    }

    /**
     * Check if store is stale and remove it if it is
     *
     * @param groupId the group name
     */
    private void expireIfStale(final String groupId) {
        // A group that was never written has time 0, so the elapsed time equals the current clock
        // reading.
        final long updatedTime = prefsProvider.get().getLong(timeKey(groupId), 0);
        final long timeElapsed = clockProvider.get().now() - updatedTime;
        // The group counts as stale when the time since its last write is at least the device
        // uptime. For example, with now 1000 and updated 400, elapsed is 600; an uptime of 500
        // clears it.
        if (timeElapsed >= SystemClock.elapsedRealtime()) {
            clear(groupId);
        }
    }

    /**
     * Clear the key from the Shared Preferences Store
     *
     * @param groupId the group name
     */
    void clear(final String groupId) {
        // Removes only the set. The time key stays.
        prefsProvider.get().edit().remove(storageKey(groupId)).commit();
    }

    /**
     * Get storage Key
     *
     * @param groupId the group name
     * @return full storage key
     */
    private String storageKey(final String groupId) {
        return "/notifications/storage/active/" + groupId;
    }

    /**
     * Get time key
     *
     * @param groupId the group name
     * @return time key
     */
    private String timeKey(final String groupId) {
        // There is no separator before groupId, so "successful_update" maps to
        // "/notifications/storage/active/timesuccessful_update".
        return "/notifications/storage/active/time" + groupId;
    }
}
