package com.facebook.oxygen.appmanager.ui.notification;

import android.content.SharedPreferences;

import com.facebook.bindings.BindingIds;
import com.facebook.inject.InjectionContext;
import com.facebook.inject.InjectorRegistry;
import com.facebook.inject.Provider;
import com.facebook.oxygen.appmanager.ui.experiments.CacheFlags;
import com.facebook.oxygen.appmanager.ui.experiments.PollingFlags;
import com.facebook.oxygen.appmanager.ui.experiments.SecureFlags;
import com.facebook.oxygen.common.errorreporting.logging.ErrorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Helper class to store information in {@link SharedPreferences} about notifications. */
public class NotificationPrefs {

    private static final String TAG;

    static {
        TAG = "i";
    }

    /**
     * Each counter key gets the update hash key appended, so every update keeps its own counts.
     * For example, hash "abc" is stored under "shared_prefs_key_number_of_fail_retry_notif_shown"
     * followed by "abc".
     */
    private static final String NOTIF_FAIL_RETRY_COUNT_KEY =
            "shared_prefs_key_number_of_fail_retry_notif_shown";
    private static final String NOTIF_CANCEL_RETRY_COUNT_KEY =
            "shared_prefs_key_number_of_cancel_retry_notif_shown";
    private static final String NOTIF_LEAVE_RESTRICTION_COUNT_KEY =
            "shared_prefs_key_number_of_leave_restriction_notif_shown";
    /**
     * The three scheduled lists are parallel: index i of each list describes one notification.
     * They are stored as comma-joined strings, so a value containing a comma splits into extra
     * entries and breaks the equal-length rule.
     */
    private static final String SHARED_PREFS_KEY_SCHEDULED_NOTIF_TIMESTAMP_LIST =
            "shared_prefs_key_scheduled_notif_timestamp_list";
    private static final String SHARED_PREFS_KEY_SCHEDULED_NOTIF_QE_LIST =
            "shared_prefs_key_scheduled_notif_qe_list";
    private static final String SHARED_PREFS_KEY_SCHEDULED_NOTIF_PACKAGE_NAME_LIST =
            "shared_prefs_key_scheduled_notif_package_name_list";

    private final Provider<SharedPreferences> prefs;
    private final Provider<SecureFlags> failRetryLimitProvider;
    private final Provider<CacheFlags> cancelRetryLimitProvider;
    private final Provider<PollingFlags> leaveRestrictionLimitProvider;
    private final Provider<ErrorLogger> errorReporterProvider;
    private InjectionContext injectionContext;

    public NotificationPrefs(InjectionContext input) {
        this.prefs = InjectorRegistry.getProvider(BindingIds.BindingKeys.prefsKey, this.injectionContext);
        this.failRetryLimitProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.failRetryLimitKey, this.injectionContext);
        this.cancelRetryLimitProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.cancelRetryLimitKey, this.injectionContext);
        this.leaveRestrictionLimitProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.leaveRestrictionLimitKey, this.injectionContext);
        this.errorReporterProvider = InjectorRegistry.getProvider(BindingIds.BindingKeys.ERROR_LOGGER, this.injectionContext);
        this.injectionContext = new InjectionContext(0, input);
    }

    /** Increments the fail retry count for the specified update hash key. */
    public void incrementFailRetryCount(String updateHashKey) {
        // A missing count reads as 0, so the first increment stores 1.
        prefs
                .get()
                .edit()
                .putInt(NOTIF_FAIL_RETRY_COUNT_KEY + updateHashKey, getFailRetryCount(updateHashKey) + 1)
                .apply();
    }

    /** Increments the cancel retry count for the specified update hash key. */
    public void incrementCancelRetryCount(String updateHashKey) {
        prefs
                .get()
                .edit()
                .putInt(NOTIF_CANCEL_RETRY_COUNT_KEY + updateHashKey, getCancelRetryCount(updateHashKey) + 1)
                .apply();
    }

    /** Increments the leave restriction count for the specified update hash key. */
    public void incrementLeaveRestrictionCount(String updateHashKey) {
        prefs
                .get()
                .edit()
                .putInt(
                        NOTIF_LEAVE_RESTRICTION_COUNT_KEY + updateHashKey,
                        getLeaveRestrictionCount(updateHashKey) + 1)
                .apply();
    }

    /** Return the fail retry count for the specified update hash key. */
    private int getFailRetryCount(String updateHashKey) {
        return prefs.get().getInt(NOTIF_FAIL_RETRY_COUNT_KEY + updateHashKey, 0);
    }

    /** Return the cancel retry count for the specified update hash key. */
    private int getCancelRetryCount(String updateHashKey) {
        return prefs.get().getInt(NOTIF_CANCEL_RETRY_COUNT_KEY + updateHashKey, 0);
    }

    /** Return the leave restriction count for the specified update hash key. */
    private int getLeaveRestrictionCount(String updateHashKey) {
        return prefs.get().getInt(NOTIF_LEAVE_RESTRICTION_COUNT_KEY + updateHashKey, 0);
    }

    /** Return true if fail retry count has reached limit. */
    public boolean hasReachedFailRetryLimit(String updateHashKey) {
        // -1 means unlimited. Any other value is compared with >=, so a limit of 0 counts as
        // reached at once, and a limit of 3 is reached after three increments.
        final int retryLimit = failRetryLimitProvider.get().getMaxRetries();
        if (retryLimit == -1) {
            return false;
        }
        return getFailRetryCount(updateHashKey) >= retryLimit;
    }

    /** Return true if cancel retry count has reached limit. */
    public boolean hasReachedCancelRetryLimit(String updateHashKey) {
        // -1 means unlimited; otherwise the limit is reached at count >= limit.
        final int retryLimit = cancelRetryLimitProvider.get().getRetryCount();
        if (retryLimit == -1) {
            return false;
        }
        return getCancelRetryCount(updateHashKey) >= retryLimit;
    }

    /** Return true if leave restriction count has reached limit. */
    public boolean hasReachedLeaveRestrictionLimit(String updateHashKey) {
        // -1 means unlimited; otherwise the limit is reached at count >= limit.
        final int retryLimit = leaveRestrictionLimitProvider.get().getPollRetries();
        if (retryLimit == -1) {
            return false;
        }
        return getLeaveRestrictionCount(updateHashKey) >= retryLimit;
    }

    /**
     * Replaces the list of scheduled notifications. The values for the same index from each list comprise
     * a notification.
     */
    public synchronized void saveScheduledNotifications(
            List<String> timestamps, List<String> notificationQes, List<String> packageNames) {
        // An empty list is written as null, which removes its key. The three lists are replaced in
        // one commit, so callers must pass lists of equal length.
        prefs
                .get()
                .edit()
                .putString(SHARED_PREFS_KEY_SCHEDULED_NOTIF_TIMESTAMP_LIST, joinList(timestamps))
                .putString(SHARED_PREFS_KEY_SCHEDULED_NOTIF_QE_LIST, joinList(notificationQes))
                .putString(
                        SHARED_PREFS_KEY_SCHEDULED_NOTIF_PACKAGE_NAME_LIST, joinList(packageNames))
                .apply();
    }

    /** Adds a scheduled notifications to the end of the list */
    public synchronized void scheduleNotification(
            long triggerAtMillis, String notificationQe, String packageName) {
        // Synchronized with saveScheduledNotifications, so this read-append-write of the three
        // lists cannot interleave with a replacement.
        List<String> timestamps =
                splitList(
                        prefs.get().getString(SHARED_PREFS_KEY_SCHEDULED_NOTIF_TIMESTAMP_LIST, /* default */ null));
        List<String> qes =
                splitList(
                        prefs.get().getString(SHARED_PREFS_KEY_SCHEDULED_NOTIF_QE_LIST, /* default */ null));
        List<String> packageNames =
                splitList(
                        prefs
                                .get()
                                .getString(
                                        SHARED_PREFS_KEY_SCHEDULED_NOTIF_PACKAGE_NAME_LIST, /* default */ null));

        // Check that all the lists are the same length
        if (timestamps.size() != qes.size()
                || qes.size() != packageNames.size()
                || packageNames.size() != timestamps.size()) {

            // Lists of different lengths cannot be paired by index. All three are dropped, and the
            // new notification starts fresh lists of length 1.
            errorReporterProvider
                    .get()
                    .logWarning(TAG, "scheduleNotification: Different length for scheduled notification lists.");
            prefs
                    .get()
                    .edit()
                    .remove(SHARED_PREFS_KEY_SCHEDULED_NOTIF_TIMESTAMP_LIST)
                    .remove(SHARED_PREFS_KEY_SCHEDULED_NOTIF_QE_LIST)
                    .remove(SHARED_PREFS_KEY_SCHEDULED_NOTIF_PACKAGE_NAME_LIST)
                    .apply();

            timestamps = new ArrayList<>();
            qes = new ArrayList<>();
            packageNames = new ArrayList<>();
        }

        // Add notification to the end of each list.
        timestamps.add(String.valueOf(triggerAtMillis));
        qes.add(notificationQe);
        packageNames.add(packageName);

        prefs
                .get()
                .edit()
                .putString(SHARED_PREFS_KEY_SCHEDULED_NOTIF_TIMESTAMP_LIST, joinList(timestamps))
                .putString(SHARED_PREFS_KEY_SCHEDULED_NOTIF_QE_LIST, joinList(qes))
                .putString(SHARED_PREFS_KEY_SCHEDULED_NOTIF_PACKAGE_NAME_LIST, joinList(packageNames))
                .apply();
    }

    /**
     * Returns a list of lists containing a list for each list of scheduled notification metadata
     * stored in preferences. If the stored lists differ in length they are cleared and null is
     * returned.
     *
     * @return Fetched notification metadata lists
     */
    public List<List<String>> getScheduledNotifications() {
        // On success the result holds three lists in a fixed order: timestamps, QEs, package
        // names. Callers index by that position. When nothing is stored, the result holds three
        // empty lists rather than null.
        List<List<String>> scheduledNotificationValueLists = new ArrayList<>();
        List<String> timestamps =
                splitList(
                        prefs.get().getString(SHARED_PREFS_KEY_SCHEDULED_NOTIF_TIMESTAMP_LIST, /* default */ null));
        List<String> notificationQes =
                splitList(prefs.get().getString(SHARED_PREFS_KEY_SCHEDULED_NOTIF_QE_LIST, /* default */ null));
        List<String> packageNames =
                splitList(
                        prefs.get().getString(SHARED_PREFS_KEY_SCHEDULED_NOTIF_PACKAGE_NAME_LIST, /* default */ null));

        // Check that all the lists are the same length
        if (timestamps.size() != notificationQes.size()
                || notificationQes.size() != packageNames.size()
                || packageNames.size() != timestamps.size()) {
            errorReporterProvider
                    .get()
                    .logWarning(
                            TAG,
                            "getScheduledNotificationValueLists: Different length for scheduled notification lists.");
            prefs
                    .get()
                    .edit()
                    .remove(SHARED_PREFS_KEY_SCHEDULED_NOTIF_TIMESTAMP_LIST)
                    .remove(SHARED_PREFS_KEY_SCHEDULED_NOTIF_QE_LIST)
                    .remove(SHARED_PREFS_KEY_SCHEDULED_NOTIF_PACKAGE_NAME_LIST)
                    .apply();

            // Null is returned only for mismatched lengths, after all three stored lists have been
            // cleared.
            return null;
        } else {
            scheduledNotificationValueLists.add(timestamps);
            scheduledNotificationValueLists.add(notificationQes);
            scheduledNotificationValueLists.add(packageNames);
            return scheduledNotificationValueLists;
        }
    }

    /**
     * Returns a list of strings split from a comma-separated string. If the String is null, the
     * method will return an empty List<String> instead.
     */
    private static List<String> splitList(String str) {
        // The result is copied into an ArrayList because Arrays.asList is fixed-size and
        // scheduleNotification appends to it. String.split drops trailing empty entries: "a,,"
        // gives ["a"], which can shorten one list and trip the length check.
        return str == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(str.split(",")));
    }

    /** Returns a comma-separated string of a list of Strings, or null if the list is empty. */
    private static String joinList(List<String> strings) {
        // Returning null makes putString clear the key, so a later splitList reads back an empty
        // list.
        if (strings.isEmpty()) {
            return null;
        } else {
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < strings.size(); i++) {
                sb.append(strings.get(i));
                // The separator goes only between items; for example, ["a","b"] gives "a,b".
                if (i < strings.size() - 1) {
                    sb.append(",");
                }
            }
            return sb.toString();
        }
    }

    public static final NotificationPrefs getInstance(
            InjectionContext injector, Object avoidNullInstance) {
        try {
            InjectorRegistry.enterScope(injector);
            return new NotificationPrefs(injector);
        } finally {
            InjectorRegistry.exitScope();
        }
    }
}
